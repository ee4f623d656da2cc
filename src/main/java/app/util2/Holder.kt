/*
 * Holds the Kotlin Metadata annotation class and a shared lock object.
 */
package app.util2

object Holder {
  val kotlinMetadataClass = Metadata::class.java
  val lock = Any()
}
