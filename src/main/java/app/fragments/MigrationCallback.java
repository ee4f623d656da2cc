package app.fragments;

import com.valneria.mobile_phone.rakurakucommunity.view.MigrationSignInFragment;

public final class MigrationCallback implements c3.d_2, androidx.activity.result.b_2 {

    public final MigrationSignInFragment fragment;
    public final int kind;

    public MigrationCallback(MigrationSignInFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void b(Object state) {
        // kind 1 expects a Boolean result; any other kind expects an androidx.activity.result.a_2
        // result.
        switch (kind) {
            case 1 -> MigrationSignInFragment.checkPermission$lambda$6(
                    fragment, (Boolean) state);
            default -> MigrationSignInFragment.initGisGridInvoker$lambda$13(
                    fragment, (androidx.activity.result.a_2) state);
        }
    }

    @Override
    public final void c(c3.i_2 task) {
        // Task completion ignores kind and always goes to the same handler.
        MigrationSignInFragment.onClickGrayMigrationButton$lambda$8(
                fragment, task);
    }

}
