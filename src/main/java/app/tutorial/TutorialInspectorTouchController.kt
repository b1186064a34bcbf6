/*
 * Runs a one-shot tutorial step that points a finger sprite at the temperature indicator and shows
 * a hint label until the inspector folder is opened. start() captures the indicator, the folder,
 * the current moment and a 16 ms timer, then setUp() builds the sprite and label and subscribes to
 * resize, layout, size, change and overlay events. Those events feed updateVisibility(), which
 * decides whether the hint shows, and updateFingerPosition(), which re-aims it. Opening the folder
 * calls complete(), which unsubscribes every listener, removes both views and fires the public
 * event.
 */
package app.tutorial

import analytics.Analytics
import logging.Logger
import home.HomeScreen
import inspector.InspectorFolder
import i18n.Localization
import p5.Platform
import ui.Clip
import time.Timer
import app.weatherui.TemperatureIndicator
import rs.lib.mp.event.DispatchEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point2
import rs.lib.mp.time.Moment
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min

/**
 * The lateinit fields are set only in start() and setUp(), so start() must run before any listener
 * or teardown touches them.
 */
class TutorialInspectorTouchController(private val win: HomeScreen) {
    private val events = DispatchEvent()
    private lateinit var fingerImage: DisplayObjectContainer
    private lateinit var descriptionLabel: Clip
    private var scale = 0f
    private lateinit var inspectorFolder: InspectorFolder
    private lateinit var indicator: TemperatureIndicator
    private lateinit var timer: Timer
    /**
     * A second start() call is reported as an error, but execution still continues and adds a
     * second set of listeners.
     */
    private var started = false

    /**
     * The returned dispatcher fires once, at the end of detachListeners(), after the step has been
     * torn down.
     */
    fun getEvents(): DispatchEvent {
        return events
    }

    private val momentListener = object : EventListener<Moment> {
        override fun onEvent(value: Moment) {
            updateVisibility()
        }
    }

    private val tickListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateFingerPosition()
        }
    }

    private val indicatorListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateFingerPosition()
        }
    }
    private val indicatorVisibleListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateVisibility()
        }
    }

    private val folderListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            complete()
        }
    }

    private val layoutListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateFingerPosition()
        }
    }

    private val stageListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateVisibility()
        }
    }

    private val timerListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            // pulses the folder alpha between 0.2 and 1 once per second
            val t = abs(Platform.currentTimeMillis() % 1000 / 1000f - 0.5f) * 0.8f * 2 + 0.2f
            // At 0 ms into a second the formula gives 0.5 * 1.6 + 0.2 = 1.0, and at 500 ms it
            // gives 0.2, so the folder fades out and back each second.
            inspectorFolder.setAlpha(t)
        }
    }

    private fun complete() {
        Analytics.logEvent("tut_inspector_touch_done", null)
        Platform.getMainThread().post { }
        detachListeners()
    }

    private fun detachListeners() {
        timer.stop()
        timer.onTick.remove(timerListener)
        // The timer can stop mid-pulse, so alpha is reset or the folder could stay dimmed.
        inspectorFolder.setAlpha(1f)
        val moment = win.getModel().getMomentModel().moment
        inspectorFolder.onOpen.remove(folderListener)
        moment.onChange.remove(momentListener)
        val c = win.getView()
        val z = c.getTopPanel()
        val m = c.getStage()
        z.getLayoutEvent().remove(tickListener)
        indicator.onSizeChange.remove(indicatorListener)
        indicator.changeEvent.remove(indicatorVisibleListener)
        m.onResize.remove(layoutListener)
        c.getOverlayHost().getOverlay().onVisibleChange.remove(stageListener)
        // The parent checks keep teardown from removing a view that is no longer attached.
        if (fingerImage.parent != null) {
            m.removeChild(fingerImage)
        }
        if (descriptionLabel.parent != null) {
            descriptionLabel.requireParent().removeChild(descriptionLabel)
        }
        events.fire()
    }

    private fun updateFingerPosition() {
        // Hidden hints are not positioned, because updateVisibility() calls this again when it
        // shows them.
        if (!fingerImage.isVisible()) return

        if (indicator.parent == null) {
            // not yet added to display tree
            return
        }
        val c = win.getView()
        val m = c.getStage()
        val z = c.getTopPanel()
        val v = m.getUiManager()
        val density = v.getDensity()
        indicator.updateLayout()
        // In right-to-left layouts the finger aims at the indicator's right edge and tilts -45
        // degrees, otherwise at the left edge with +45 degrees.
        val centerX = if (Localization.isRtl) indicator.getX() + indicator.getWidth() else indicator.getX()
        val targetPoint = Point2(centerX, indicator.getY() + indicator.getHeight() + 2 * density)
        // The indicator and finger sit in different containers, so the point goes from the
        // indicator's parent space to global space and then into the finger's parent space.
        indicator.requireParent().localToGlobal(targetPoint, targetPoint)
        fingerImage.requireParent().globalToLocal(targetPoint, targetPoint)
        fingerImage.setX(targetPoint.x)
        fingerImage.setY(targetPoint.y)
        fingerImage.setRotation(if (Localization.isRtl) (-0.25 * PI).toFloat() else (0.25 * PI).toFloat())
        // The label is validated, capped, invalidated and validated again so that getWidth() below
        // reflects the wrapped text.
        descriptionLabel.validate()
        descriptionLabel.getTextField().setMaxWidth(
            min(m.getViewportWidth() - 10 * density, 300 * density))
        descriptionLabel.invalidate()
        descriptionLabel.validate()
        // This centers the label horizontally in the viewport.
        val labelX = (m.getViewportWidth() / 2 - descriptionLabel.getWidth() / 2).toInt()
        // For example, with a 100 px top bar at density 2 this gives 100 + 50 = 150, plus 100, so
        // 250.
        val labelY = (z.getTopBar().getHeight() + 25 * density).toInt() + (50 * density).toInt()
        descriptionLabel.setX(labelX.toFloat())
        descriptionLabel.setY(labelY.toFloat())
    }

    private fun setUp() {
        val c = win.getView()
        val z = c.getTopPanel()
        val m = c.getStage()
        val v = m.getUiManager()
        val density = v.getDensity()
        scale = TutorialMetrics.getFingerScale()
        fingerImage = checkNotNull(win.sprites).create("finger")
        // The pivot at (72, 0) is the sprite point that lands on the target, and it is also the
        // point that rotation turns around.
        fingerImage.setPivotX(72f)
        fingerImage.setPivotY(0f)
        fingerImage.setScaleX(scale * density)
        fingerImage.setScaleY(scale * density)
        // The finger goes on the stage and the label on the top panel, which is why positioning
        // converts coordinates.
        m.addChild(fingerImage)
        descriptionLabel = Clip()
        descriptionLabel.setAlphaName("alpha")
        descriptionLabel.setColorName("color")
        descriptionLabel.setInteractive(false)
        descriptionLabel.setFontStyle(v.getFontStyles().getDefaultStyle())
        descriptionLabel.setTextColor(z.getTextColor())
        z.addChild(descriptionLabel)
        descriptionLabel.setText(Localization.get("Tap the temperature to reveal weather information"))
        m.onResize.add(layoutListener)
        updateFingerPosition()
        z.getLayoutEvent().add(tickListener)
        indicator.onSizeChange.add(indicatorListener)
        indicator.changeEvent.add(indicatorVisibleListener)
        c.getOverlayHost().getOverlay().onVisibleChange.add(stageListener)
        updateVisibility()
    }

    private fun updateVisibility() {
        val moment = win.getModel().getMomentModel().moment
        val c = win.getView()
        val z = c.getTopPanel()
        val stage = c.getOverlayHost().getOverlay()
        val f = z.getWeatherPanel().getInspectorFolder()
        // The hint shows only while all four hold: indicator active, folder closed, live moment
        // and overlay hidden.
        val visible = indicator.isActive() && !f.isOpen() && moment.isLive() && !stage.isVisible()
        // Work runs only on a change, so the timer and the folder alpha are touched only on
        // show/hide transitions.
        if (fingerImage.isVisible() == visible) return
        fingerImage.setVisible(visible)
        descriptionLabel.setVisible(visible)
        updateFingerPosition()
        // The pulsing runs only while the hint is visible.
        timer.setRunning(visible)
        if (!visible) {
            inspectorFolder.setAlpha(1f)
        }
    }

    fun start() {
        if (started) Logger.reportError(IllegalStateException("TutorialInspectorTouchController.start() for the second time"))
        started = true
        Analytics.logEvent("tut_inspector_touch_start", null)
        val z = win.getView().getTopPanel()
        indicator = z.getWeatherPanel().getTemperatureIndicator()
        val moment = win.getModel().getMomentModel().moment
        moment.onChange.add(momentListener)
        val f = z.getWeatherPanel().getInspectorFolder()
        inspectorFolder = f
        f.onOpen.add(folderListener)
        // The timer starts after inspectorFolder is assigned, which its listener needs.
        // updateVisibility() in setUp() may stop it again.
        timer = Timer(16L)
        timer.onTick.add(timerListener)
        timer.start()
        // setUp() must follow the assignments above because its position and visibility updates
        // read indicator, inspectorFolder and timer.
        setUp()
    }
}
