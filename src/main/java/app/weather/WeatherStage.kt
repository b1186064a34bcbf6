/*
 * A rendering stage that holds the weather texture repo, an icon picker and an error formatter,
 * routes key events first through its dispatcher and then to the focus manager, and releases its
 * parts on dispose.
 */
package app.weather

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiKeyEvent
import rs.lib.mp.pixi.ReservedTextureAtlas
import rs.lib.mp.pixi.Stage
import ui.UiFocusManager
import weather.ui.ErrorFormatter
import yo.lib.mp.model.ui.WeatherIconPicker

class WeatherStage(renderer: MpPixiRenderer) : Stage(renderer) {
    val textureRepo = WeatherTextureRepo(renderer)
    /**
     * Both lazy members are created on first use; doDispose touches both, so a never-used one is
     * created only to be disposed.
     */
    val iconPicker by lazy { WeatherIconPicker() }
    val contentController by lazy { ErrorFormatter() }

    /**
     * The stage's reserved UI atlas (its scene): the art of the controls and icons.
     */
    val reservedAtlas: ReservedTextureAtlas get() = requireScene()

    fun getUiAtlas(): ReservedTextureAtlas = reservedAtlas

    fun getAtlas(): ReservedTextureAtlas = reservedAtlas

    fun getIconManager(): WeatherIconPicker = iconPicker

    @JvmName("getContentControllerFn") fun getContentController(): ErrorFormatter = contentController

    companion object {
        fun getInstance(): WeatherStage {
            // Throws ClassCastException if the current stage is not a WeatherStage.
            return Stage.getInstance() as WeatherStage
        }

        fun current(): WeatherStage = getInstance()
    }
    fun dispatchEvent(rsEvent: PixiKeyEvent, timestamp: Long): Boolean {
        val dispatcher = getEventDispatcher()
        dispatcher.dispatch(rsEvent)
        // A consumed event is reported as handled and never reaches the focus manager.
        if (rsEvent.consumed) return true
        val focusManager = getUiManager().getFocusManager() as UiFocusManager
        return focusManager.handleEvent(rsEvent)
    }

     override fun doDispose() {
         getUiManager().getActiveElement()?.close()
         textureRepo.disposeAll()
         contentController.release()
         iconPicker.dispose()
         super.doDispose()
     }
}
