/*
 * Serves two roles selected by how it is registered. As a task listener, it forwards a String task
 * and the stored String to SplashFragment.onTaskComplete. As a Firebase Deferred handler, it
 * chains two handlers. The role fixes what types first and second must hold.
 */
package app.fragments;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.valneria.mobile_phone.rakurakucommunity.view.SplashFragment;

public final class TaskAction implements OnCompleteListener<String>, Deferred.DeferredHandler<Object> {

    public final int kind;

    public final Object first;
    public final Object second;

    public TaskAction(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onComplete(Task<String> task) {
        // Only kind 0 acts; for any other kind the completed task is ignored.
        switch (kind) {
            case 0 -> SplashFragment.onTaskComplete(
                    (SplashFragment) first, (String) second, task);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void handle(Provider<Object> provider) {
        Deferred.DeferredHandler<Object> firstHandler = (Deferred.DeferredHandler<Object>) first;
        Deferred.DeferredHandler<Object> secondHandler = (Deferred.DeferredHandler<Object>) second;
        // handle ignores kind. Both handlers get the same provider, first then second, and an
        // exception from the first one keeps the second from running.
        firstHandler.handle(provider);
        secondHandler.handle(provider);
    }

}
