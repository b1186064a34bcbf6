/*
 * Landscape part whose pin is a flat blue rectangle, sized as pinWidth and pinHeight times the
 * part's scale when the pin is created.
 */
package street

import landscape.LandscapePart
import rs.lib.mp.pixi.ColoredQuad
import rs.lib.mp.pixi.DisplayObject

class PinMarker(path: String) : LandscapePart(path) {
    private var pinWidth = 20f
    private var pinHeight = 8f
    private var pinColor = 0x328FE1

    fun setPinWidth(width: Float) {
        pinWidth = width
    }

    override fun createPin(): DisplayObject {
        val scale = scale
        val pin = ColoredQuad()
        pin.name = "pin"
        pin.color = pinColor
        pin.setSize(pinWidth * scale, pinHeight * scale)
        pin.pivotX = 0f
        // A pivot at the bottom-left corner makes the rectangle rise from the part's position.
        pin.pivotY = pin.height
        return pin
    }
}
