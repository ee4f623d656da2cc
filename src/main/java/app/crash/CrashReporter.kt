/*
 * Process-wide crash logger reached through instance or getInstance(), which both return one
 * lazily created object. start() puts a default uncaught-exception handler in front of whatever
 * handler was installed before, and record and report log the throwable at error level.
 */
package app.crash

import android.util.Log

/**
 * クラッシュ・例外の記録。start() 以降、捕捉されなかった例外も記録してから元のハンドラへ渡す。
 */
class CrashReporter private constructor() {
    private var started = false

    fun start() {
        // Without this guard a second start() would wrap the handler again and log each crash
        // twice.
        if (started) return
        started = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            record(throwable)
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun record(throwable: Throwable) {
        Log.e("CrashReporter", "recorded", throwable)
    }

    fun report(throwable: Throwable) = record(throwable)

    companion object {
        private val reporter by lazy { CrashReporter() }

        val instance: CrashReporter
            // The JvmName keeps this getter from clashing on the JVM with the getInstance()
            // function below.
            @JvmName("instanceValue") get() = reporter

        @JvmStatic
        fun getInstance(): CrashReporter = reporter
    }
}
