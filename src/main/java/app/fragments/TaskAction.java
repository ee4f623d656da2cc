package app.fragments;

import android.content.Context;
import android.content.Intent;

import com.valneria.mobile_phone.rakurakucommunity.view.SplashFragment;

import java.util.Map;

/**
 * kind picks the branch; first and second must hold the types that branch casts to.
 */
public final class TaskAction implements c3.d_2, v1.b_2.a_2, o4.a_2.a_3, c3.a_2 {

    public final int kind;

    public final Object first;
    public final Object second;

    public TaskAction(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object u(c3.i_2 task) {
        switch (kind) {
            case 5 -> {
                Context context = (Context) first;
                Intent intent = (Intent) second;
                // A new chain starts only when j2.d_2.a() holds and the result is 402; otherwise
                // the task passes through.
                return j2.d_2.a() && ((Integer) task.j()).intValue() == 402
                        ? u4.k_2.a(context, intent).f(new u4.h_2(2), new f4.a_2(27)) : task;
            }
            default -> {
                u4.z_2 target = (u4.z_2) first;
                String key = (String) second;
                // Locking target serializes the removal with other code synchronized on it.
                synchronized (target) {
                    target.b.remove(key);
                    return task;
                }
            }
        }
    }

    @Override
    public final void c(c3.i_2 task) {
        switch (kind) {
            case 0 -> SplashFragment.onTaskComplete(
                    (SplashFragment) first, (String) second, task);
            default -> u4.i_2.a(
                    (u4.i_2) first, (Intent) second, task);
        }
    }

    @Override
    public final Object d() {
        switch (kind) {
            case 1 -> {
                t1.k_2 target = (t1.k_2) first;
                Iterable events = (Iterable) second;
                target.c.h(events);
                return null;
            }
            default -> {
                t1.k_2 target = (t1.k_2) first;
                Map<?, ?> counts = (Map<?, ?>) second;
                // Each value is the count and each key is a String.
                for (Map.Entry<?, ?> entry : counts.entrySet()) {
                    target.i.d(((Integer) entry.getValue()).intValue(), q1.c_2.a_2.INVALID_PAYLOD,
                            (String) entry.getKey());
                }
                return null;
            }
        }
    }

    @Override
    public final void e(o4.b_2 provider) {
        o4.a_2.a_3 firstHandler = (o4.a_2.a_3) first;
        o4.a_2.a_3 secondHandler = (o4.a_2.a_3) second;
        // Ignores kind; the first handler always runs before the second.
        firstHandler.e(provider);
        secondHandler.e(provider);
    }

}
