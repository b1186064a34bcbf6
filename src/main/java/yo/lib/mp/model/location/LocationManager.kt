/*
 * Resolves location ids and keeps the home and selected ids in the options. resolveId turns
 * "#home" into the geo-location or the fixed home, and normalizes other ids. requestInfo gives a
 * task that ends once the info is known. Setting fixedHomeId or selectedId to a new value stores
 * it and dispatches onChange, which Location listens to in order to follow the home.
 */
package yo.lib.mp.model.location

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.task.Task
import yo.lib.mp.model.options.YoOptions

/**
 * The user's locations: the home one ("#home", a fixed place or the device's geo-location) and
 * the selected one. Home and selection are kept in the options.
 */
class LocationManager {
    @JvmField
    val onChange = EventDispatcher()

    /**
     * The location found by the device's geo-location, when it is on.
     */
    var geoLocationId: String? = null

    /**
     * Changing this or geoLocationId dispatches nothing, so neither change alone makes a Location
     * on "#home" re-resolve.
     */
    var isGeoLocationEnabled = false

    var fixedHomeId: String?
        get() = YoOptions.getString("location/homeId")
        set(value) {
            if (value == fixedHomeId) return
            // Stored normalized: "123" is kept as "gn:123".
            YoOptions.putString("location/homeId", LocationId.normalizeId(value))
            onChange.dispatch(Event(Event.defaultType))
        }

    /**
     * Reads as "#home" when nothing is stored.
     */
    var selectedId: String?
        get() = YoOptions.getString("location/selectedId") ?: LocationId.HOME
        set(value) {
            // Setting "#home" while nothing is stored returns here, because the getter already
            // gives "#home". Other values are stored as given, not normalized.
            if (value == selectedId) return
            YoOptions.putString("location/selectedId", value)
            onChange.dispatch(Event(Event.defaultType))
        }

    val isFixedHomeDefined: Boolean
        get() = fixedHomeId != null

    /**
     * The place of "#home": the geo-location when it is on and known, else the fixed home.
     */
    fun resolveHomeId(): String? = (if (isGeoLocationEnabled) geoLocationId else null) ?: fixedHomeId

    /**
     * "#home" gives the home place, "123" gives "gn:123", and null gives null. "#home" with geo on
     * but no geo position falls back to the fixed home.
     */
    fun resolveId(id: String?): String? = if (id == LocationId.HOME) resolveHomeId() else LocationId.normalizeId(id)

    /**
     * The resolved id when it names a place whose info is known (a city), else null.
     */
    fun resolveCityIdOrNull(id: String?): String? = resolveId(id)?.takeIf { LocationInfoCollection.getOrNull(it) != null }

    /**
     * A task that makes the location's info known, downloading it when needed.
     */
    fun requestInfo(id: String): Task = if (LocationInfoCollection.getOrNull(id) != null) {
        // A known info yields a task that finishes as soon as it starts, so callers handle both
        // cases with the same finish listener.
        object : Task() {
            override fun doStart() = done()
        }
    } else LocationInfoDownloadTask(id)
}
