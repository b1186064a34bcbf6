package parts

/**
 * The ground, from its distance to the far distance: its symbol is lit as the ground halfway
 * between them.
 */
class GroundPart(name: String, distance: Float, private val farDistance: Float) : SpritePart(name, distance) {
    override fun getLightDistance(): Float = (distance + farDistance) / 2f
}
