/*
 * Builds field labels for weather errors and decides whether a "notProvided" error is suppressed,
 * depending on the private ready flag.
 */
package weather.ui

import rs.lib.mp.event.EventDispatcher

class ErrorFormatter {
    private val changeEvent = EventDispatcher()
    private var ready = true

    @JvmField
    var enabled = true

    fun reset() {}

    fun release() = reset()

    /**
     * For example ("Wind", "notProvided") gives "Wind:  ?"; any other error returns the name
     * unchanged.
     */
    fun formatLabel(name: String, error: String): String {
        var result = name
        if (error == "notProvided") {
            result += ":  ?"
        }
        return result
    }

    /**
     * True only for "notProvided" while ready is false.
     */
    fun isNotProvidedAndNotReady(error: String): Boolean {
        return error == "notProvided" && !ready
    }

    // The names the weather parts use.
    fun formatError(name: String, error: String): String = formatLabel(name, error)
    /**
     * Both names delegate to the same check, so they always agree.
     */
    fun isSilentError(error: String): Boolean = isNotProvidedAndNotReady(error)
    fun shouldHide(error: String): Boolean = isNotProvidedAndNotReady(error)

    companion object {
    }
}
