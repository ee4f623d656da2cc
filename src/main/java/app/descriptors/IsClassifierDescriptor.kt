package app.descriptors

import kotlin.reflect.jvm.internal.impl.descriptors.TypeAliasDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import kotlin.reflect.jvm.internal.impl.types.KotlinType

/**
 * 宣言記述子が[TypeAliasDescriptor]または[TypeParameterDescriptor]であるかを判定する。
 */
object IsClassifierDescriptor : Function1<KotlinType, Boolean> by { type: KotlinType ->
    type.constructor.declarationDescriptor?.let { it is TypeAliasDescriptor || it is TypeParameterDescriptor }
        ?: false
}
