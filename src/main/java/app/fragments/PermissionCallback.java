/*
 * Handles permission results and FCM token results for AccountMenuFragment. For kind 0, the
 * granted flag leads either to checkPhoneNumberAndSignUp or to an error dialog, and an analytics
 * event is logged for each outcome. Every other kind ignores the result object and checks the
 * current grants directly. It continues to sign-up if READ_PHONE_STATE or READ_PHONE_NUMBERS is
 * held. onComplete stores the fetched token under the "FCM_TOKEN" default preference.
 */
package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;


import com.valneria.mobile_phone.rakurakucommunity.R;

/**
 * onActivityResult handles a permission result whose meaning depends on kind; onComplete stores the
 * token from a completed task.
 */
public final class PermissionCallback implements androidx.activity.result.ActivityResultCallback<Object>, com.google.android.gms.tasks.OnCompleteListener<String> {
    public final AccountMenuFragment fragment;

    public final int kind;


    public PermissionCallback(AccountMenuFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (kind) {
            case 0 -> {
                // Unboxing a null result throws NullPointerException, so kind 0 needs a launcher
                // whose contract yields a non-null Boolean.
                Boolean isGranted = (Boolean) result;
                if (isGranted) {
                    fragment.getAnalyticsEvent().sendEvent("B196a");
                    fragment.checkPhoneNumberAndSignUp();
                } else {
                    fragment.getAnalyticsEvent().sendEvent("B196b");
                    fragment.showErrorDialog(R.string.permission_lack_description);
                }
            }

            default -> {
                // In this branch the result value is never read; the grant state is queried from
                // the context instead.
                Context context = fragment.requireContext();
                String[] phoneStatePermissions = {"android.permission.READ_PHONE_STATE"};
                boolean hasPhoneState = true;
                // With one entry in the array, the loop checks READ_PHONE_STATE alone.
                for (String permission : phoneStatePermissions) {
                    // Any result other than PERMISSION_GRANTED counts as missing.
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        hasPhoneState = false;
                        break;
                    }
                }
                // READ_PHONE_NUMBERS is checked only when READ_PHONE_STATE is missing, so either
                // one is enough. For example, phone state denied but phone numbers granted still
                // reaches sign-up.
                if (!hasPhoneState) {
                    Context numbersContext = fragment.requireContext();
                    String[] phoneNumberPermissions = {"android.permission.READ_PHONE_NUMBERS"};
                    boolean hasPhoneNumbers = true;
                    for (String permission : phoneNumberPermissions) {
                        if (ContextCompat.checkSelfPermission(numbersContext, permission) != PackageManager.PERMISSION_GRANTED) {
                            hasPhoneNumbers = false;
                            break;
                        }
                    }
                    // Both permissions are missing, so the error is shown and the method returns
                    // before sign-up.
                    if (!hasPhoneNumbers) {
                        fragment.showErrorDialog(R.string.permission_lack_description);
                        return;
                    }
                }
                fragment.checkPhoneNumberAndSignUp();
            }
        }

    }

    @Override
    public final void onComplete(com.google.android.gms.tasks.Task<String> task) {
        if (!task.isSuccessful()) {
            fragment.getTag();
            task.getException();
        } else if (fragment.isAdded()) {
            Context context = fragment.requireContext();
            String token = task.getResult();
            // A null token is saved as an empty string, so the key is overwritten rather than
            // removed.
            if (token == null) {
                token = "";
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("FCM_TOKEN", token);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }
}
