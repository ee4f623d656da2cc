package app.metadata

import e7.h_2
import w7.y_2

/**
 * Calling this runs y_2::loadFunction, with the first argument as receiver.
 */
object LoadFunctionReference : Function2<y_2, h_2, Any?> by y_2::loadFunction
