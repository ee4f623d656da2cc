package app.descriptors

import kotlin.reflect.jvm.internal.impl.descriptors.TypeAliasDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import kotlin.reflect.jvm.internal.impl.types.KotlinType

/**
 * 宣言記述子が、[TypeAliasDescriptor]を宣言元とする[TypeParameterDescriptor]であるかを判定する。
 */
object IsTypeAliasDescriptor : Function1<KotlinType, Boolean> by { type: KotlinType ->
    type.constructor.declarationDescriptor?.let { d -> d is TypeParameterDescriptor && d.containingDeclaration is TypeAliasDescriptor }
        ?: false
}
