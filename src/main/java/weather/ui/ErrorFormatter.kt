package weather.ui

import rs.lib.mp.event.EventDispatcher

class ErrorFormatter {
    private val changeEvent = EventDispatcher()
    private var ready = true

    @JvmField
    var enabled = true

    fun reset() {}

    fun formatLabel(name: String, error: String): String {
        var result = name
        // Only "notProvided" adds a suffix; for example "Wind" becomes "Wind:  ?".
        if (error == "notProvided") {
            result += ":  ?"
        }
        return result
    }

    fun isNotProvidedAndNotReady(error: String): Boolean {
        return error == "notProvided" && !ready
    }

    companion object {
    }
}
