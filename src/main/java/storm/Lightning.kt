/*
 * Schedules strikes with two timers: strikeTimer waits a random delay and then fires a bolt if the
 * storm still holds, and flashTimer ends that bolt's flash. Every context change and every strike
 * calls update, which stops striking outside a storm and otherwise sets the next delay. The
 * current bolt is kept until its finish event is dispatched.
 */
package storm

import landscape.LandscapeContext
import rs.lib.mp.event.EventListener
import time.Timer
import kotlin.random.Random

/**
 * The lightning of a thunderstorm over a landscape: while the moment's weather has a
 * thunderstorm and the landscape plays, a bolt strikes every 3 to 15 s somewhere across the sky
 * and flashes for [FLASH_MS]; each is told on the context's sky events (bolt and start as it
 * strikes, finish when its flash ends).
 */
class Lightning(private val context: LandscapeContext) {
    private val strikeTimer = Timer(0, 1)
    private val flashTimer = Timer(FLASH_MS, 1)
    private var bolt: BoltEvent.Bolt? = null
    private var count = 0

    /**
     * Any context change checks again whether the storm still holds.
     */
    private val onContextChange = EventListener<Any?> { update() }

    private val onStrike = EventListener<Timer> {
        if (isStorm()) strike()
        update()
    }

    private val onFlashEnd = EventListener<Timer> {
        // The bolt is cleared before the dispatch, so a finish event fires at most once per bolt.
        val bolt = bolt
        if (bolt != null) {
            this.bolt = null
            context.skyEvents.finishEvents.dispatch(BoltEvent("finish", bolt))
        }
    }

    init {
        strikeTimer.onTick.add(onStrike)
        flashTimer.onTick.add(onFlashEnd)
        context.onChange.add(onContextChange)
        update()
    }

    private fun isStorm(): Boolean = context.isActive && context.momentModel?.weather?.sky?.thunderstorm?.have() == true

    private fun update() {
        if (!isStorm()) {
            strikeTimer.stop()
            return
        }
        if (strikeTimer.isRunning) return
        // The delay lies between 3000 and 14999 ms.
        strikeTimer.delay = (3000 + Random.nextInt(12000)).toLong()
        strikeTimer.reset()
        strikeTimer.start()
    }

    private fun strike() {
        // Ids run bolt1, bolt2 and so on; the position is uniform in [-1, 1).
        val bolt = BoltEvent.Bolt("bolt" + ++count, Random.nextFloat() * 2 - 1)
        this.bolt = bolt
        val events = context.skyEvents
        events.boltEvents.dispatch(BoltEvent("bolt", bolt))
        events.startEvents.dispatch(BoltEvent("start", bolt))
        flashTimer.reset()
        flashTimer.start()
    }

    /**
     * Removes the context listener; without this, the context keeps calling update.
     */
    fun dispose() {
        context.onChange.remove(onContextChange)
        strikeTimer.dispose()
        flashTimer.dispose()
    }

    companion object {
        const val FLASH_MS = 200L
    }
}
