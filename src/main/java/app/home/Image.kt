/*
 * Picks the image name for a building's body by the light: NIGHT while the context's daylight is
 * dark, otherwise DAY.
 */
package app.home

import landscape.LandscapeContext

/**
 * The landscape's images of a building's body, one by day and one for the dark.
 */
object Image {
    const val DAY = "body_day"
    const val NIGHT = "body_night"

    /**
     * The name of the body's image for the context's light now.
     */
    fun resolveName(context: LandscapeContext): String = if (context.daylight.isDark()) NIGHT else DAY
}
