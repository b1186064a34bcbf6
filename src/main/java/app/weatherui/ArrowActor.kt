/*
 * Wraps a TextureImage in a container that sizes itself to the image.
 */
package app.weatherui

import rs.lib.mp.pixi.TextureImage
import ui.Container

/**
 * An arrow image that turns about its centre to show a direction (wind, pressure trend, moon
 * phase); it takes the image's size.
 */
class ArrowActor(val image: TextureImage) : Container() {
    init {
        name = "arrow"
        addChild(image)
    }

    @JvmName("getImageFn") fun getImage(): TextureImage = image

    /**
     * Turns the arrow to [radians], clockwise from its drawn direction.
     */
    fun setAngle(radians: Float) {
        // Putting the pivot at the centre and the position at half the size keeps the rotated
        // image over the same box, so the actor's frame stays in place as the arrow turns.
        image.pivotX = image.width / 2
        image.pivotY = image.height / 2
        image.x = image.width / 2
        image.y = image.height / 2
        image.rotation = radians
        applySize(image.width, image.height, false)
    }

    override fun doLayout() {
        applySize(image.width, image.height, false)
    }
}
