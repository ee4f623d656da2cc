/*
 * Click handler that runs an optional CustomDialog.DialogClickListener and then dismisses the
 * dialog it was built with. Both kind branches do the same thing, so kind does not change the
 * outcome.
 */
package app.fragments;

import android.view.View;

public final class DialogClickListener implements View.OnClickListener {

    public final CustomDialog.DialogClickListener listener;
    public final CustomDialog dialog;
    public final int kind;

    public DialogClickListener(CustomDialog.DialogClickListener listener, CustomDialog dialog, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0 -> {
                // The dialog is dismissed whether or not a listener is set; a null dialog makes
                // onClick throw NullPointerException.
                if (this.listener != null) {
                    this.listener.onClick();
                }
                this.dialog.dismiss();
            }
            default -> {
                if (this.listener != null) {
                    this.listener.onClick();
                }
                this.dialog.dismiss();
            }
        }
    }
}
