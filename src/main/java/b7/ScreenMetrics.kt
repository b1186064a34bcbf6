/*
 * Both getters return ChatLauncher.uiScale() as the density.
 */
package b7

import device.ChatLauncher

/**
 * The screen's density: pixels per density-independent pixel.
 */
object ScreenMetrics {
    @JvmStatic fun getDensity(): Float = ChatLauncher.uiScale()

    @JvmStatic fun density(): Float = getDensity()
}
