/*
 * Click handler whose two untyped constructor arguments are read according to kind. Kind 0 treats
 * them as an AlertDialogHelper.ButtonAction and its AlertDialogHelper; any other kind treats them
 * as an ImageDownloadFragment and its hosting FragmentActivity.
 */
package app.fragments;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

public final class DownloadClickListener implements View.OnClickListener {
    public final Object target;
    public final Object activity;

    public final int kind;

    public DownloadClickListener(Object target, int kind, Object activity) {
        this.kind   = kind;
        this.target   = target;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {

        // The casts happen on click, so a pair that does not match kind throws ClassCastException
        // only then.
        switch (kind) {
            case 0 -> {
                AlertDialogHelper.ButtonAction action = (AlertDialogHelper.ButtonAction) target;
                AlertDialogHelper helper = (AlertDialogHelper) activity;
                // A null action is skipped, but the helper is still dismissed.
                if (action != null) {
                    action.onClick();
                }
                helper.dismiss();
            }
            default -> {
                ImageDownloadFragment fragment = (ImageDownloadFragment) target;
                FragmentActivity fragmentActivity = (FragmentActivity) activity;
                fragment.getAnalyticsEvent().sendEvent("B243a");
                // The downloader is flagged as cancelled only if one exists, and always before the
                // fragment is popped off the back stack.
                if (fragment.getDownloader() != null) fragment.getDownloader().setCancelled(true);
                fragmentActivity.getSupportFragmentManager().popBackStack();
            }
        }

    }
}
