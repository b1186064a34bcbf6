/*
 * Returns random version-4 UUID strings, a new one on every call.
 */
package util

import java.util.UUID

/**
 * Unique strings, e.g. for values that must differ on every request.
 */
object UniqueId {
    @JvmStatic
    fun next(): String = UUID.randomUUID().toString()
}
