/*
 * A Clip whose background image sits beneath its icon.
 */
package app.weatherui

import rs.lib.mp.pixi.TextureImage
import ui.Clip

/**
 * The refresh button: its icon over a round background.
 */
class RefreshSwitch : Clip() {
    private var background: TextureImage? = null

    fun setBackgroundIcon(value: TextureImage) {
        background?.let { removeChild(it) }
        background = value
        // Index 0 keeps the background beneath the icon and every other child.
        addChildAt(value, 0)
    }

    fun setRefreshIcon(value: TextureImage) {
        icon = value
    }
}
