/*
 * Receives the result of an asynchronous FCM token fetch and sends that token to the app's API
 * service, together with the jwt. register chooses between updating and deleting the token. A
 * failed task or a null token leads to no API call.
 */
package app.fragments;

import com.valneria.mobile_phone.rakurakucommunity.RakuCommApplication;

public final class FcmTokenCallback implements com.google.android.gms.tasks.OnCompleteListener<String> {

    public final WebViewFragment fragment;
    public final boolean register;
    public final String jwt;

    public FcmTokenCallback(WebViewFragment fragment, boolean isRegister, String jwt) {
        this.fragment = fragment;
        register = isRegister;
        this.jwt = jwt;
    }

    @Override
    public final void onComplete(com.google.android.gms.tasks.Task<String> task) {
        if (!task.isSuccessful()) {
            fragment.getTag();
            task.getException();
        } else {
            String token = task.getResult();
            if (token != null) {
                fragment.getTag();
                // Any exception from the API call is caught and dropped here, so it never reaches
                // the task framework.
                try {
                    if (register) {
                        RakuCommApplication.Companion.getInstance().getApiService().updateFcmToken(jwt, token);
                    } else {
                        RakuCommApplication.Companion.getInstance().getApiService().deleteFcmToken(jwt, token);
                    }
                } catch (Exception e) {
                    fragment.getTag();
                }
            }
        }
    }

}
