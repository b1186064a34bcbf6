/*
 * Shows the weather on the phone screen. A title holds the temperature indicator with a weather
 * icon beside it, and a folder below it opens on a tap to reveal the weather panel. The title
 * follows the moment model through a listener that is attached only while the panel is on stage.
 * Opening or closing the folder changes the panel's height, so each tap also invalidates the
 * screen.
 */
package app.phone

import app.weather.WeatherStage as GlStage
import app.weatherui.TemperatureIndicator
import inspector.InspectorFolder
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.event.DataEvent
import ui.Container
import weather.ui.WeatherIconView
import weatherpanel.WeatherPanel
import yo.lib.mp.model.location.moment.MomentModelDelta
import kotlin.math.max

/**
 * The weather of the screen: the temperature panel, whose title shows the temperature and the
 * weather icon, and whose folder reveals the weather details ([WeatherPanel]) on a tap.
 */
class WeatherStage(private val screen: PhoneScreen, cover: WeatherPanel, private val front: TemperatureIndicator) {
    /**
     * The folder wraps the cover panel given to the constructor.
     */
    private val folder = InspectorFolder(cover)
    private val panel = TemperaturePanel()

    fun getTemperaturePanel(): TemperaturePanel = panel

    fun getTemperatureIndicator(): TemperatureIndicator = front

    fun getInspectorFolder(): InspectorFolder = folder

    /**
     * Safe to repeat: the panel is disposed only if it is not disposed already.
     */
    fun dispose() {
        if (!panel.isDisposed) panel.dispose()
    }

    /**
     * The temperature with its weather icon.
     */
    inner class TitleView : Container() {
        private var arrowVisible = true
        /**
         * Its frames come from the shared GL weather stage's icon picker.
         */
        private val icon = WeatherIconView(GlStage.getInstance().iconPicker.getFrames())

        init {
            name = "temperatureTitle"
            addChild(front)
            addChild(icon)
        }

        fun setArrowVisible(value: Boolean) {
            arrowVisible = value
        }

        /**
         * Shows the moment's weather.
         */
        fun update() {
            val model = screen.getApp().getMomentModel()
            // Night is passed along, so the icon can differ by day and night for the same weather.
            icon.updateFromWeather(model.weather, model.isNight())
            invalidate()
        }

        /**
         * The icon sits a density-scaled gap to the right of the indicator and is centred on it
         * vertically: a 60-high indicator and a 40-high icon give y = 10. A taller icon is clamped
         * to y = 0.
         */
        override fun doLayout() {
            front.validate()
            val gap = 8 * requireStage().uiManager.getDensity()
            icon.x = front.width + gap
            icon.y = max(0f, (front.height - icon.height) / 2)
            applySize(icon.x + icon.width, max(front.height, icon.height), false)
        }
    }

    /**
     * The temperature title above the folder; a tap opens or closes the folder.
     */
    inner class TemperaturePanel : Container() {
        private val title = TitleView()
        private var sideMargin = 0
        /**
         * Toggles only on an up event that hits the panel while it is enabled. The hit rectangle
         * set in `doLayout` covers only the title, so taps inside the opened folder do not close
         * it.
         */
        private val tapListener = EventListener { e: InputEvent ->
            if (e.isUp() && isHit && isWorldEnabled) {
                folder.setOpen(!folder.isOpen())
                screen.invalidate()
            }
        }
        private val momentListener = EventListener { e: DataEvent ->
            val delta = e.data as MomentModelDelta
            // Only whole-model or weather changes refresh the title. The refresh is posted to the
            // thread controller, and the disposed check skips it if the panel went away first.
            if (delta.all || delta.weather) threadController.post { if (!isDisposed) title.update() }
        }

        init {
            name = "temperaturePanel"
            addChild(title)
            addChild(folder)
            onMotion.add(tapListener)
        }

        fun getTitleView(): TitleView = title

        /**
         * Expanded means the folder is open.
         */
        fun isExpanded(): Boolean = folder.isOpen()

        fun reset() {
            // Closes the folder without invalidating the screen; the caller lays out.
            folder.setOpen(false)
        }

        fun setSideMargin(value: Int) {
            sideMargin = value
            invalidate()
        }

        /**
         * An interactive panel is the one the tutorial points at: its indicator pulses.
         */
        override fun doSetInteractive(value: Boolean) {
            // Nothing else changes here; the indicator does the pulsing.
            front.setActive(value)
        }

        override fun doStageAdded() {
            super.doStageAdded()
            screen.getApp().getMomentModel().onChange.add(momentListener)
            // Refreshes at once, so the title is current without waiting for a change event.
            title.update()
        }

        override fun doStageRemoved() {
            screen.getApp().getMomentModel().onChange.remove(momentListener)
            super.doStageRemoved()
        }

        override fun doLayout() {
            title.validate()
            title.x = sideMargin.toFloat()
            // With a width of 400 and a margin of 16, the folder is 368 wide at x = 16, directly
            // under the title.
            folder.width = width - 2 * sideMargin
            folder.validate()
            folder.x = sideMargin.toFloat()
            folder.y = title.height
            applySize(width, title.height + folder.height, false)
            hitRect = Rectangle(0f, 0f, width, title.height)
        }
    }
}
