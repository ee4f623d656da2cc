/*
 * Bundle extension that stores a binder under a key.
 */
package app.bundle

import android.os.Bundle
import android.os.IBinder

/**
 * Kotlin resolves this call to Bundle's own member method.
 */
fun Bundle.putBinder(key: String, binder: IBinder?) = putBinder(key, binder)
