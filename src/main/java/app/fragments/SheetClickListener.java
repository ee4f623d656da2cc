/*
 * Click handler that runs an optional PostNotificationDialog.DialogCallback action and then
 * dismisses its dialog. Both kind branches behave the same, so kind does not change the outcome.
 */
package app.fragments;

import android.view.View;

public final class SheetClickListener implements View.OnClickListener {

    public final PostNotificationDialog.DialogCallback listener;
    public final PostNotificationDialog dialog;
    public final int kind;

    public SheetClickListener(PostNotificationDialog.DialogCallback listener, PostNotificationDialog dialog, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0 -> {
                // Dismissal happens whether or not a callback is set; a null dialog makes onClick
                // throw NullPointerException.
                if (this.listener != null) {
                    this.listener.onAction();
                }
                this.dialog.dismiss();
            }
            default -> {
                if (this.listener != null) {
                    this.listener.onAction();
                }
                this.dialog.dismiss();
            }
        }
    }
}
