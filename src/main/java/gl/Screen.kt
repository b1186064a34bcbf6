package gl

import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.MpPixiRenderer
import ui.Container

/**
 * A screen of the GL user interface: it fills the stage, lays out its controls and tells when it
 * did; its controller navigates back, its menu opens the app's menu.
 */
abstract class Screen(private val controller: ScreenController) : Container() {
    /**
     * Dispatched after each layout of the screen.
     */
    private val layoutEvent = EventDispatcher()

    private val menu = Menu()

    fun getController(): ScreenController = controller

    fun getScreen(): Screen = this

    fun getMenu(): Menu = menu

    open fun getMode(): Int = 0

    fun getOnLayoutChange(): EventDispatcher = layoutEvent
    fun getOnAfterLayout(): EventDispatcher = layoutEvent
    fun getLayoutEvent(): EventDispatcher = layoutEvent

    fun requestLayout() {
        invalidate()
    }

    override fun layout() {
        super.layout()
        layoutEvent.dispatch(this)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        current = this
    }

    override fun doStageRemoved() {
        if (current === this) current = null
        super.doStageRemoved()
    }

    /**
     * The app's menu; the menu controller listens to [onOpen].
     */
    class Menu {
        val onOpen = EventDispatcher()

        fun open() {
            onOpen.dispatch(this)
        }
    }

    companion object {
        /**
         * The screen on the stage now.
         */
        @JvmStatic
        var current: Screen? = null
            private set
    }
}

/**
 * Drives a screen: the renderer it draws with and back navigation, which the window listens to
 * through [onBack].
 */
class ScreenController(val renderer: MpPixiRenderer) {
    val onBack = EventDispatcher()

    fun goBack() {
        onBack.dispatch(this)
    }
}
