/*
 * Gives the stage's user-interface scale, read from ChatLauncher each time scale is read.
 */
package ui

import device.ChatLauncher
import rs.lib.mp.pixi.Stage

/**
 * The stage's user-interface measures: [scale] turns density-independent sizes into pixels.
 */
class TimerHelper(private val stage: Stage) {
    val scale: Float get() = ChatLauncher.uiScale()

    fun dispose() {
    }
}
