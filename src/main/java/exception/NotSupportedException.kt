/*
 * Declares an UnsupportedOperationException subtype that carries only a message.
 */
package exception

class NotSupportedException(message: String) : UnsupportedOperationException(message)
