package app.metadata

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.MemberDeserializer

/**
 * Calling this runs MemberDeserializer::loadFunction, with the first argument as receiver.
 */
object LoadFunctionReference : Function2<MemberDeserializer, ProtoBuf.Function, Any?> by MemberDeserializer::loadFunction
