/*
 * Groups the per-window state that GL screens reach through one object: the stage and model it was
 * built with, a controller over the stage's renderer, the landscape view state, the overlay host
 * and the interaction controller. setScreen must run before getScreen or getTopPanel is called.
 * LandscapeViewState and Overlay each dispatch their event only when their flag really changes, so
 * listeners never see the same value twice in a row.
 */
package xc

import app.MainModel
import app.phone.PhoneScreen
import app.weather.WeatherStage
import gl.ScreenController
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.thread.TaskThread

/**
 * The GL view of a window: its stage, the screen shown on it, the state of its landscape view and
 * the overlay host over it.
 */
class ScreenView(private val stage: WeatherStage, private val model: MainModel) {
    val controller = ScreenController(stage.renderer)
    private val landscapeView = LandscapeViewState(stage)
    private val overlayHost = OverlayHost()
    private var screen: PhoneScreen? = null

    fun getStage(): WeatherStage = stage

    fun getModel(): MainModel = model

    fun getLandscapeView(): LandscapeViewState = landscapeView

    fun getOverlayHost(): OverlayHost = overlayHost

    fun setScreen(value: PhoneScreen) {
        screen = value
    }

    /**
     * checkNotNull throws IllegalStateException until setScreen has run.
     */
    fun getScreen(): PhoneScreen = checkNotNull(screen)

    /**
     * Returns the very same screen as getScreen, with the same precondition.
     */
    fun getTopPanel(): PhoneScreen = getScreen()

    private val interactionController = InteractionController()

    fun getInteractionController(): InteractionController = interactionController

    class InteractionController {
        private val model = InteractionModel()

        fun getModel(): InteractionModel = model
    }

    /**
     * What touches on the landscape do: "info" (the default), or "manifest", where the landscape
     * editor pans the landscape.
     */
    class InteractionModel {
        /**
         * Holds any string; setValue checks nothing against "info" or "manifest".
         */
        private var value = DEFAULT

        fun getValue(): String = value

        fun setValue(value: String) {
            this.value = value
        }

        fun getDefaultValue(): String = DEFAULT

        companion object {
            const val DEFAULT = "info"
        }
    }

    /**
     * Whether the landscape is shown, and the size events of the screen and the stage.
     */
    class LandscapeViewState(private val stage: WeatherStage) {
        val onScreenSizeChange = EventDispatcher()
        /**
         * Not a dispatcher of its own: each read returns the stage's onResize, so listeners added
         * here are the stage's.
         */
        val onStageSizeChange: EventDispatcher get() = stage.onResize
        private var landscapeEnabled = true

        fun isLandscapeEnabled(): Boolean = landscapeEnabled

        fun setLandscapeEnabled(value: Boolean) {
            // Setting the same value dispatches nothing; a real change dispatches
            // onScreenSizeChange with this state as the event.
            if (landscapeEnabled == value) return
            landscapeEnabled = value
            onScreenSizeChange.dispatch(this)
        }

        fun getThreadController(): TaskThread = stage.getThreadController()
    }

    /**
     * Holds the overlay shown over the screen (e.g. a full-screen message).
     */
    class OverlayHost {
        private val overlay = Overlay()

        fun getOverlay(): Overlay = overlay
    }

    class Overlay {
        val onVisibleChange = EventDispatcher()
        private var visible = false

        fun isVisible(): Boolean = visible

        fun setVisible(value: Boolean) {
            // As with the landscape flag, only a change of value reaches onVisibleChange
            // listeners.
            if (visible == value) return
            visible = value
            onVisibleChange.dispatch(this)
        }
    }
}
