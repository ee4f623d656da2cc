/*
 * Adapter that passes Activity Result and Task completions, along with the fragment it holds, to
 * static handlers on MigrationSignInFragment. onComplete ignores kind and always forwards the
 * token task, while onActivityResult uses kind to pick both the cast and the handler.
 */
package app.fragments;

import com.valneria.mobile_phone.rakurakucommunity.view.MigrationSignInFragment;

public final class MigrationCallback implements com.google.android.gms.tasks.OnCompleteListener<String>, androidx.activity.result.ActivityResultCallback<Object> {

    public final MigrationSignInFragment fragment;
    public final int kind;

    public MigrationCallback(MigrationSignInFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object result) {
        // kind 1 expects a Boolean result; any other kind expects an androidx.activity.result.ActivityResult
        // result.
        switch (kind) {
            // A kind that does not match the launcher's result type fails here with
            // ClassCastException.
            case 1 -> MigrationSignInFragment.onPermissionResult(
                    fragment, (Boolean) result);
            default -> MigrationSignInFragment.onSettingsResult(
                    fragment, (androidx.activity.result.ActivityResult) result);
        }
    }

    @Override
    public final void onComplete(com.google.android.gms.tasks.Task<String> task) {
        MigrationSignInFragment.onTokenResult(
                fragment, task);
    }

}
