/*
 * Shows the body image whose name Image resolves from the landscape context on this part's sprite.
 * It redraws the image on start, on any full landscape change and on a light change, and does
 * nothing when visibility changes.
 */
package app.home

import landscape.LandscapeContextDelta
import landscape.LandscapePart
import rs.lib.mp.pixi.Sprite

class ClockScene(name: String): LandscapePart(name) {
    private fun refreshDisplay() {
        updateTimeText()
    }

    private fun updateTimeText() {
        setBodyImage(displayObject as Sprite, 500f, Image.resolveName(landscapeContext()))
    }

    override fun onVisibilityChanged(z: Boolean) {
    }

    override fun onLandscapeChanged(delta: LandscapeContextDelta) {
        if (delta.all) {
            refreshDisplay()
            return
        }

        if (delta.light) {
            updateTimeText()
            return
        }
    }

    override fun onStart() {
        refreshDisplay()
    }

    companion object
}
