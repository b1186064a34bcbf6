/*
 * Drives a house's window lights in a landscape: windows show only when daylight is dark and the
 * sleep monitor's current value is not "sleep", and each one is tinted by the landscape's light
 * transform. onInit creates the monitors, the switch timer and a fire-smoke child. onStart sets
 * the weekday or weekend sleep schedule, hooks the listeners, draws the body image, shuffles which
 * windows are lit and arms the timer. Each timer firing reshuffles the windows and re-arms with a
 * fresh random delay. The timer runs only while the part and its lights container are visible.
 */
package app.home

import ambience.FireSmoke
import x5.ColorTransforms
import landscape.LandscapeContextDelta
import landscape.LandscapePart
import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import timing.DateChangeMonitor
import timing.SleepMonitor
import timing.SleepSegment
import time.Timer

class HouseLightsScene(name: String): LandscapePart(name) {
    /**
     * These three are created in onInit, so no method that touches them may run before it.
     */
    private lateinit var switchLightTimer: Timer
    private lateinit var dateChangeMonitor: DateChangeMonitor
    private lateinit var sleepMonitor: SleepMonitor
    /**
     * A new date can switch between weekday and weekend sleep hours, so the schedule is rebuilt.
     */
    private val dateChangeListener = EventListener<Any?> {
        updateSleepSchedule()
    }
    private val sleepChangeListener = object : EventListener<SleepSegment> {
        override fun onEvent(value: SleepSegment) {
            updateLights()
        }
    }
    private val lightColorTransform = ColorTransforms.create()
    /**
     * Each firing reshuffles the lit windows and then schedules the next firing with a new random
     * delay.
     */
    private val switchLightListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            randomizeWindowVisibility()
            restartSwitchLightTimer()
        }
    }

    private fun restartSwitchLightTimer() {
        // 60 seconds plus a random extra of up to twice that, truncated to whole seconds
        val minDelaySec = 60f
        // For a draw of 0.25 this is (60 + 30).toLong() * 1000 = 90000 ms.
        val delayMs = (minDelaySec + RandomSource.nextFloat() * 2 * minDelaySec).toLong() * 1000
        switchLightTimer.setDelay(delayMs)
        switchLightTimer.reset()
        // updateLightTimer then decides whether the reset timer actually runs.
        updateLightTimer()
    }

    private fun updateSleepSchedule() {
        val dayOfWeek = landscapeContext().time.day
        var sleepStarts: Float
        var sleepEnds: Float
        // Weekends use the later pair of values (2 and 10), weekdays the pair 23.5 and 7.
        if (dayOfWeek.isWeekend()) {
            sleepStarts = 2f
            sleepEnds = 10f
        } else {
            sleepStarts = 23.5f
            sleepEnds = 7f
        }

        // Two segments are set: "sleep" from sleepStarts and an empty value from sleepEnds.
        // updateLights hides the windows only while the monitor's current value is "sleep".
        val schedule = ArrayList<SleepSegment>()
        schedule.add(SleepSegment(sleepStarts, "sleep"))
        schedule.add(SleepSegment(sleepEnds, ""))
        sleepMonitor.setSchedule(schedule)
    }

    private fun refreshDisplay() {
        updateClockText()
    }

    private fun updateLights() {
        // Darkness alone is not enough: the lights also need the monitor to be outside the "sleep"
        // segment.
        val isFireOn = landscapeContext().daylight.isDark()
        val container = displayObject as DisplayObjectContainer
        val lights = container.getChildByName("lights_mc") as DisplayObjectContainer
        var isLightOn = isFireOn
        if (isLightOn) {
            isLightOn = sleepMonitor.getCurrentValue() != "sleep"
        }
        if (isLightOn != lights.isVisible) {
            lights.isVisible = isLightOn
        }
        // With the lights hidden the reshuffle timer stops and no tint is computed.
        if (!isLightOn) {
            switchLightTimer.stop()
            return
        }

        updateLightTimer()

        // lightColorTransform is filled for the current light and then shared by every window in
        // the loop.
        landscapeContext().computeLightTransform(lightColorTransform, 700f, "light")
        val n = lights.children.size
        for (i in 0 until n) {
            val window = lights.getChildAt(i)
            // Each window gets the fixed tint first, then the shared light transform is
            // concatenated into its own transform (cf is both input and output), so the light
            // scales the tint.
            val cf = window.requestColorTransform()
            ColorTransforms.setTint(cf, 0xFFEF7D)
            ColorTransforms.concat(cf, lightColorTransform, cf)
            window.applyColorTransform()
        }
    }

    /**
     * The timer runs only while the part is visible and, when a lights_mc child exists, that child
     * is visible too. A missing child leaves the part's visibility as the only test.
     */
    private fun updateLightTimer() {
        val container = displayObject as DisplayObjectContainer
        var isFireOn = isPartVisible()
        val isLightOn = container.getChildByNameOrNull("lights_mc") as DisplayObjectContainer?

        if (isLightOn != null) {
            isFireOn = isFireOn && isLightOn.isVisible
        }

        if (isFireOn) {
            switchLightTimer.start()
        } else {
            switchLightTimer.stop()
        }
    }

    /**
     * Redraws the body image and then the lights, so a light change refreshes both.
     */
    private fun updateClockText() {
        val bodyName = Image.resolveName(landscapeContext())
        setBodyImage(DisplayUtil.requireBitmapByPath(displayObject, "body_mc"), 700f, bodyName)
        updateLights()
    }

    override fun onDeactivated() {
        // Nothing is released unless started is set. Otherwise both monitors are disposed and the
        // timer listener is detached, so no more reshuffles happen.
        if (!started) return

        sleepMonitor.dispose()
        dateChangeMonitor.dispose()
        switchLightTimer.onTick.remove(switchLightListener)
    }

    /**
     * A visibility change only starts or stops the timer; lit windows and tints stay as they are.
     */
    override fun onVisibilityChanged(z: Boolean) {
        updateLightTimer()
    }

    override fun onLandscapeChanged(delta: LandscapeContextDelta) {
        // A full change reshuffles windows and redraws body and lights, while a light-only change
        // keeps the current set of lit windows.
        if (delta.all) {
            randomizeWindowVisibility()
            refreshDisplay()
            return
        }

        if (delta.light) {
            updateClockText()
            return
        }
    }

    override fun onInit() {
        val moment = landscapeContext().time.moment
        sleepMonitor = SleepMonitor(moment)
        dateChangeMonitor = DateChangeMonitor(moment)

        // Its delay is replaced by restartSwitchLightTimer in onStart before it first runs.
        switchLightTimer = Timer(1000L, 1).apply {
            onTick.add(switchLightListener)
        }

        val fire: LandscapePart = FireSmoke(700f)
        fire.y = 153f
        fire.z = 0f
        addChild(fire)
    }

    override fun onStart() {
        // The schedule must exist before refreshDisplay, since updateLights reads the monitor's
        // current value.
        updateSleepSchedule()
        sleepMonitor.onChange.add(sleepChangeListener)
        dateChangeMonitor.onChange.add(dateChangeListener)

        refreshDisplay()
        randomizeWindowVisibility()
        restartSwitchLightTimer()
    }

    override fun onStop() {
        // The timer's listener and the monitors stay alive here; onDeactivated releases them.
        sleepMonitor.onChange.remove(sleepChangeListener)
        switchLightTimer.stop()
        dateChangeMonitor.onChange.remove(dateChangeListener)
    }

    private fun randomizeWindowVisibility() {
        val container = displayObject as DisplayObjectContainer
        val lights = container.getChildByName("lights_mc") as DisplayObjectContainer

        // The groups only list window numbers: every window, including 3, 4 and 5, is flipped on
        // its own with a 50% chance.
        for (currentGroup in windowGroups) {
            for (number in currentGroup) {
                val visible = RandomSource.nextFloat() < 0.5
                // The !! throws if lights_mc lacks a window with a listed number.
                val mc = lights.getChildByNameOrNull("window${number}_mc")!!
                mc.isVisible = visible
            }
        }
    }

    companion object {
        /**
         * Window numbers that must each exist in lights_mc as window<number>_mc.
         */
        private val windowGroups = arrayOf(
            intArrayOf(1),
            intArrayOf(2),
            intArrayOf(6),
            intArrayOf(3, 4, 5)
        )
    }
}
