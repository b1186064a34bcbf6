/*
 * Converts and formats weather values for the selected unit system, one selection shared by all
 * callers. setUnitSystem falls back to metric. It dispatches changeEvent with the new UnitSystem
 * only when the selection actually changes, so listeners hear of real changes only.
 */
package units

import rs.lib.mp.event.EventDispatcher
import kotlin.math.roundToInt

/**
 * Formats weather values in the units of the current unit system. Values come in the server's
 * units: temperature in Celsius, speed in m/s, pressure in mb, distance in metres.
 */
object Formatter {
    /**
     * Units of one system, by aspect ("temperature", "wind_speed", "pressure", "distance").
     */
    class UnitSystem(val id: String, private val units: Map<String, String>) {
        fun getUnit(aspect: String): String? = units[aspect]
    }

    /**
     * Keyed by id; an aspect's unit decides both the conversion and the label.
     */
    private val SYSTEMS = listOf(
        UnitSystem("metric", mapOf("temperature" to "c", "wind_speed" to "m/s", "pressure" to "mb", "distance" to "km")),
        UnitSystem("us", mapOf("temperature" to "f", "wind_speed" to "mph", "pressure" to "in", "distance" to "mi")),
        UnitSystem("uk", mapOf("temperature" to "c", "wind_speed" to "mph", "pressure" to "mb", "distance" to "mi")),
        UnitSystem("russia", mapOf("temperature" to "c", "wind_speed" to "m/s", "pressure" to "mm", "distance" to "km"))
    ).associateBy { it.id }

    @JvmField
    val changeEvent = EventDispatcher()

    /**
     * Metric until setUnitSystem is called.
     */
    private var unitSystem: UnitSystem = SYSTEMS.getValue("metric")

    /**
     * An unknown id selects "metric".
     */
    @JvmStatic
    fun setUnitSystem(id: String) {
        val system = SYSTEMS[id] ?: SYSTEMS.getValue("metric")
        // Identity check: choosing the current system, or an unknown id while metric is current,
        // dispatches nothing.
        if (system === unitSystem) return
        unitSystem = system
        changeEvent.dispatch(system)
    }

    @JvmStatic fun getUnitSystem(): UnitSystem = unitSystem
    @JvmStatic fun instance(): UnitSystem = unitSystem

    /**
     * The value converted to the current unit of the aspect, rounded, with the unit when asked.
     */
    @JvmStatic
    fun formatValue(aspect: String, value: Float, withUnit: Boolean): String {
        val unit = unitSystem.getUnit(aspect)
        // A unit with no case here, or an aspect the system lacks, passes the value through
        // unchanged. Example: 10 m/s in the us system is 10 × 2.23694 = 22.37, shown as 22.
        val v = when (unit) {
            "f" -> value * 9f / 5f + 32f
            "mph" -> value * 2.23694f
            "km/h" -> value * 3.6f
            "in" -> value * 0.02953f
            "mm" -> value * 0.750062f
            "km" -> value / 1000f
            "mi" -> value / 1609.344f
            else -> value
        }
        // Inches keep two decimals, formatted in Locale.US so the separator is a point: 1013 mb
        // gives "29.91". Every other unit is rounded to a whole number.
        val text = if (unit == "in") String.format(java.util.Locale.US, "%.2f", v) else v.roundToInt().toString()
        // The label follows after a space, e.g. "22 mph" or "21 °C"; an aspect with no unit never
        // gets a label.
        return if (withUnit && unit != null) "$text ${StringUtil.formatUnit(unit)}" else text
    }

    @JvmStatic
    fun format(aspect: String, value: Float, withUnit: Boolean): String = formatValue(aspect, value, withUnit)
}
