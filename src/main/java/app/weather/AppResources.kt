/*
 * A singleton whose getUiAtlas asks WeatherStage's current instance for its UI atlas on every
 * call.
 */
package app.weather

import rs.lib.mp.pixi.ReservedTextureAtlas

/**
 * The app's shared art: the UI atlas of the current thread's stage.
 */
object AppResources {
    @JvmStatic
    fun getInstance(): AppResources = this

    fun getUiAtlas(): ReservedTextureAtlas = WeatherStage.getInstance().getUiAtlas()
}
