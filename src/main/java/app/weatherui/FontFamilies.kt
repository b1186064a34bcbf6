/*
 * Returns the family names as fixed strings from static getters.
 */
package app.weatherui

/**
 * The font families of the app's texts.
 */
object FontFamilies {
    @JvmStatic fun getRegularFont(): String = "sans-serif"

    @JvmStatic fun getLightFont(): String = "sans-serif-light"
}
