package app.fragments;

import a8.i1_2;

import android.content.Context;
import android.content.SharedPreferences;

import app.preference.PreferenceKey;

import com.valneria.mobile_phone.rakurakucommunity.R;

/**
 * b handles a permission result whose meaning depends on kind; c stores the token from a completed
 * task.
 */
public final class PermissionCallback implements androidx.activity.result.b_2, c3.d_2 {
    public final SignInMenuFragment fragment;

    public final int kind;


    public PermissionCallback(SignInMenuFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void b(Object obj) {
        switch (kind) {
            case 0 -> {
                Boolean isGranted = (Boolean) obj;
                // The analytics event is sent before acting on the grant or denial.
                if (isGranted) {
                    fragment.getAnalyticsEvent().sendEvent("B196a");
                    fragment.onPermissionGranted();
                } else {
                    fragment.getAnalyticsEvent().sendEvent("B196b");
                    fragment.showMessage(R.string.permission_lack_description);
                }
            }

            // READ_PHONE_STATE alone is enough; READ_PHONE_NUMBERS is checked only when it is
            // missing, and the message shows only when both are denied.
            default -> {
                Context context = fragment.requireContext();
                String[] phoneStatePermissions = {"android.permission.READ_PHONE_STATE"};
                boolean hasPhoneState = true;
                for (String permission : phoneStatePermissions) {
                    // Any result other than 0, the granted value, counts as missing.
                    if (z.a_2.a(context, permission) != 0) {
                        hasPhoneState = false;
                        break;
                    }
                }
                if (!hasPhoneState) {
                    Context numbersContext = fragment.requireContext();
                    String[] phoneNumberPermissions = {"android.permission.READ_PHONE_NUMBERS"};
                    boolean hasPhoneNumbers = true;
                    for (String permission : phoneNumberPermissions) {
                        if (z.a_2.a(numbersContext, permission) != 0) {
                            hasPhoneNumbers = false;
                            break;
                        }
                    }
                    if (!hasPhoneNumbers) {
                        fragment.showMessage(R.string.permission_lack_description);
                        return;
                    }
                }
                fragment.onPermissionGranted();
            }
        }

    }

    @Override
    public final void c(c3.i_2 task) {
        try {
            // A failed task stores nothing.
            if (!task.n()) {
                fragment.getTag();
                task.i();
            } else if (fragment.isAdded()) {
                Context context = fragment.requireContext();
                PreferenceKey defaultKey = PreferenceKey.TEXT_ZOOM;
                String token = (String) task.j();
                // A null token is stored as an empty string.
                if (token == null) {
                    token = "";
                }
                SharedPreferences.Editor editor = w0.a_2.a(context).edit();
                // Writes by the value's type; only the String branch can match here
                d6.d_2 valueType = x5.v_2.a(String.class);
                if (x5.h_2.a(valueType, x5.v_2.a(Integer.class))) {
                    editor.putInt("FCM_TOKEN", (Integer) (Object) token);
                } else if (x5.h_2.a(valueType, x5.v_2.a(int.class))) {
                    editor.putInt("FCM_TOKEN", (Integer) (Object) token);
                } else if (x5.h_2.a(valueType, x5.v_2.a(float.class))) {
                    editor.putFloat("FCM_TOKEN", (Float) (Object) token);
                } else if (x5.h_2.a(valueType, x5.v_2.a(long.class))) {
                    editor.putLong("FCM_TOKEN", (Long) (Object) token);
                } else if (x5.h_2.a(valueType, x5.v_2.a(boolean.class))) {
                    editor.putBoolean("FCM_TOKEN", (Boolean) (Object) token);
                } else {
                    if (!x5.h_2.a(valueType, x5.v_2.a(String.class))) {
                        // This exception is rethrown unchanged by the catch below.
                        throw new Exception(i1_2.j("\u30b5\u30dd\u30fc\u30c8\u5916\u306e\u578b\u3092\u6307\u5b9a\u3057\u3066\u3044\u307e\u3059 : ",
                                String.class.getSimpleName()));
                    }
                    editor.putString("FCM_TOKEN", token);
                }
                // apply writes in the background and does not report failure.
                editor.apply();
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, is rethrown unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
