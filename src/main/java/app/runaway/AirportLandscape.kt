/*
 * Sets up an airport landscape: planes first, then cars, each added as a part under the root.
 */
package app.runaway

import landscape.LandscapePart
import landscape.SpriteLandscape

/**
 * An airport: service cars with rotating beacons cross the runway, and planes taxi along it.
 */
class AirportLandscape : SpriteLandscape() {
    override fun addParts(root: LandscapePart) {
        root.add(PlanesPart("planes"))
        // The cars part gets no second argument value, only null.
        root.add(CarsPart("cars", null))
    }

    companion object {
        const val ID = "com.landscape.airport"
    }
}
