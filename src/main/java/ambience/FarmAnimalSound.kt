/*
 * Plays random hen, rooster or goat calls while the sun is above the horizon. update() turns sun
 * elevation into a level, the upper bound of the pause in seconds. Each time the level changes, it
 * cancels the pending call and starts a new chain. Each scheduled task plays one sound at a random
 * pan and then schedules the next. So one task stays pending until the level turns NaN at night.
 */
package ambience

import math.MathUtils
import random.RandomSource
import timer.ScheduledTask
import util.CharUtils
import util.FloatUtils
import yo.lib.mp.gl.sound.SoundBase
import yo.lib.mp.gl.sound.SoundContext

class FarmAnimalSound(soundContext: SoundContext) : SoundBase(soundContext) {
    private var lastLevel = Float.NaN
    private var currentSound: ScheduledTask? = null

    private fun scheduleSound() {
        // lastLevel is the upper bound of the pause in seconds
        val delayMs = (lastLevel * 1000 * RandomSource.nextFloat()).toLong()
        // Draw below 0.7 picks a hen, 0.7 to 0.9 a rooster, and the rest the goat. The volume is
        // 0.4 plus up to 0.6 more.
        var soundName = ""
        val random = RandomSource.nextFloat()
        val volume = 0.4f + RandomSource.nextFloat() * 0.6f

        when {
            random < 0.7 -> {
                soundName = "hen-" + CharUtils.toText(MathUtils.randomInt(1, 4))
            }
            random < 0.9 -> {
                soundName = "rooster-" + CharUtils.toText(MathUtils.randomInt(1, 3))
            }
            random < 1.0 -> {
                soundName = "goat-01"
            }
        }

        val sound = object : ScheduledTask(delayMs) {
            override fun run(cancel: Boolean) {
                // The reference is cleared before any check, so update() never cancels a task that
                // has already run.
                currentSound = null
                if (cancel) return

                val pan = MathUtils.randomFloat(-1f, 1f)
                pool.play("core/$soundName", volume, pan, 0)
                scheduleSound()
            }
        }
        val scheduler = checkNotNull(soundContext.scheduler)
        scheduler.schedule(sound)

        currentSound = sound
    }

    fun update() {
        var level = Float.NaN
        val sunElevation = soundContext.sunElevation
        // Level stays NaN when elevation is unknown or the sun is at or below the horizon.
        // Example: if the interpolated weight is 1, the level is 20 and pauses fall between 0 and
        // 20000 ms.
        if (!sunElevation.isNaN() && sunElevation > 0) {
            val weight = FloatUtils.interpolate(sunElevation.toFloat(), 0.0f, 8.0f, 10.0f, 1.0f)
            level = weight * 20.0f
        }

        // Two NaN levels compare unequal under IEEE rules, so at night each call passes this
        // check. But it has no pending task to cancel and schedules nothing.
        if (lastLevel == level) {
            return
        }
        lastLevel = level

        if (currentSound != null) {
            soundContext.scheduler!!.cancel(currentSound!!)
        }

        if (!level.isNaN()) {
            scheduleSound()
        }
    }
}
