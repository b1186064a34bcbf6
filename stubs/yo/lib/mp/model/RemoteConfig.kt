package yo.lib.mp.model

import rs.lib.mp.event.EventDispatcher

/**
 * Stand-in for the remote configuration service (not rebuilt): it answers the program's
 * defaults. Only a test's own call to [setValueForTest] changes a value.
 */
class RemoteConfig {
    @JvmField
    val onChange = EventDispatcher()

    private val values = HashMap<String, String>(DEFAULTS)

    fun getBoolean(key: String): Boolean = values[key]?.toBoolean() ?: false

    fun getString(key: String): String? = values[key]

    fun setValueForTest(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
        onChange.dispatch(null)
    }

    companion object {
        private val DEFAULTS = mapOf("five_star_trick" to "false", "show_region_in_header" to "true")
    }
}
