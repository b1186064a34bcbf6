/*
 * Flags of one Location change event. weather is typed Any? and holds a LocationWeatherDelta when
 * the weather changed.
 */
package yo.lib.mp.model.location

/**
 * What changed in a Location: everything, its info, the home, a switch to another place, or its
 * weather ([weather] non-null: a LocationWeatherDelta).
 */
class LocationDelta {
    @JvmField var all = false
    @JvmField var info = false
    @JvmField var home = false
    @JvmField var switched = false
    @JvmField var weather: Any? = null
}
