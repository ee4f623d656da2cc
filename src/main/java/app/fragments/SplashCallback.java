/*
 * Activity Result adapter that passes each result, together with the SplashFragment it holds, to
 * one of two static SplashFragment handlers chosen by kind.
 */
package app.fragments;

import com.valneria.mobile_phone.rakurakucommunity.view.SplashFragment;

public final class SplashCallback implements androidx.activity.result.ActivityResultCallback<Object> {

    public final SplashFragment fragment;
    public final int kind;

    public SplashCallback(SplashFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object result) {
        // kind 0 expects a Boolean result; any other kind expects an androidx.activity.result.ActivityResult
        // result.
        switch (kind) {
            case 0 -> SplashFragment.onNotificationPermissionResult(
                    fragment, (Boolean) result);

            // Any kind other than 0, including unexpected values, reaches the image handler, and
            // the cast fails if the result is not an ActivityResult.
            default -> SplashFragment.onImagePicked(
                    fragment, (androidx.activity.result.ActivityResult) result);
        }

    }
}
