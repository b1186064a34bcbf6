/*
 * A SpritePart for the symbol house that adds a HouseLightsScene as a child part when it is built
 * and exposes it as lights.
 */
package building

import app.home.HouseLightsScene
import parts.SpritePart

/**
 * The house of the landscape at its distance: the landscape's symbol "house", and on it the body
 * with the windows that light up at night and the chimney's smoke (a [HouseLightsScene] of the
 * symbol "house_body"). Its y and z are where it stands in the world.
 */
class House(distance: Float) : SpritePart("house", distance) {
    val lights = HouseLightsScene("house_body")

    init {
        add(lights)
    }
}
