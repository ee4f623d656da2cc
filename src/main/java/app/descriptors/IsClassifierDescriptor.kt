package app.descriptors

import a8.l1_2
import l6.v0_2
import l6.w0_2

/**
 * 宣言記述子が[v0_2]または[w0_2]であるかを判定する。
 */
object IsClassifierDescriptor : Function1<l1_2, Boolean> by { type: l1_2 ->
    type.V0().w()?.let { it is v0_2 || it is w0_2 }
        ?: false
}
