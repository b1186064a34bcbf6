/*
 * Describes one weather request and works out which provider serves it.
 */
package yo.lib.mp.model.weather

import yo.lib.mp.model.location.LocationInfoCollection

/**
 * A request of one kind of weather ("current", "forecast" or "nowcasting") for a location, from
 * a provider (null: the one chosen for the location, else the default one).
 */
class WeatherRequest(val locationId: String, val requestId: String, val providerId: String?) {
    var stationId: String? = null
    var manual = false
    var ignoreServerCache = false
    var ignoreHttpCache = false
    var background = false
    var clientItem: String? = null
    /**
     * Extra request parameters, kept in insertion order.
     */
    val params = LinkedHashMap<String, String>()

    /**
     * The request's own provider wins, then the location's choice for this request id, then the
     * default.
     */
    fun resolveProviderId(): String = providerId
        ?: LocationInfoCollection.getOrNull(locationId)?.getProviderId(requestId)
        ?: WeatherManager.getDefaultProviderId(requestId)

    override fun toString(): String =
        "WeatherRequest(location=$locationId, request=$requestId, provider=$providerId, station=$stationId, manual=$manual)"
}
