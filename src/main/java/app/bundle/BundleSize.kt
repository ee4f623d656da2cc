/*
 * Bundle extensions storing a Size or SizeF, resolved to Bundle's own member methods.
 */
package app.bundle

import android.os.Bundle
import android.util.Size
import android.util.SizeF

fun Bundle.putSize(key: String, size: Size?) = putSize(key, size)
fun Bundle.putSizeF(key: String, sizeF: SizeF?) = putSizeF(key, sizeF)
