/*
 * Builds a station label from its name and simpleId, falling back to the id alone when the name is
 * null or blank.
 */
package stations

import yo.lib.mp.model.location.StationInfo

object StationInfoFormatter {
    /**
     * The station's name with its id, e.g. "Heathrow (EGLL)"; the id alone when it has no name.
     */
    fun format(info: StationInfo): CharSequence {
        val name = info.name
        return if (name.isNullOrBlank()) info.simpleId else "$name (${info.simpleId})"
    }
}
