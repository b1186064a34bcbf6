/*
 * A container that validates its single button before copying its size, so a parent's layout reads
 * current sizes.
 */
package app.weatherui

import ui.Clip
import ui.Container

/**
 * Holds a button in a layout: it takes the button's size, so the button may scale about its
 * centre inside it.
 */
class ButtonHolder(val button: Clip) : Container() {
    init {
        addChild(button)
    }

    override fun doLayout() {
        button.validate()
        applySize(button.width, button.height, false)
    }
}
