/*
 * Shows a smoke plume that plays only while an hour-of-day schedule marks the fire as on, or
 * always when debug is enabled. init() builds the schedule monitor bound to the landscape moment
 * and a SlowSmoke made from the "Puff2" texture region. doAttach() adds the smoke and listens for
 * schedule switches, which call updatePlayState(). Landscape changes re-read wind, temperature and
 * colour: full or weather changes redo everything, light changes only recolour. The lateinit
 * fields exist only after init(), so attach, change handlers and disposal depend on it having run.
 */
package ambience

import p5.Debug
import landscape.LandscapeContextDelta
import app.weather.WeatherStage as AppHost
import landscape.LandscapePart
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.TextureImage
import app.smoke.SlowSmoke
import app.smoke.Smoke
import timing.SleepMonitor
import timing.SleepSegment

class FireSmoke(scale: Float) : LandscapePart("smoke") {
    private lateinit var fireMonitor: SleepMonitor
    private lateinit var smoke: Smoke

    init {
        // The scale is stored here so init() can size the smoke from getScale().
        super.setScale(scale)
    }

    private val fireListener = object : EventListener<SleepSegment> {
        override fun onEvent(value: SleepSegment) {
            updatePlayState()
        }
    }

    private fun isFireOn(): Boolean {
        return fireMonitor.state == "on" || debugMode
    }

    private fun updateSmoke() {
        // Unknown wind counts as calm and unknown temperature as 10. The emit scale then equals
        // the temperature, so 10 gives an emit scale of 10, or 5 in debug.
        var windSpeed = context.getWind()
        if (windSpeed.isNaN()) windSpeed = 0.0f

        var temperature = context.getModel().weather.temperature.getValue()
        if (temperature.isNaN()) temperature = 10.0f

        val emitRate = if (Debug.enabled) 5.0f else temperature
        smoke.setEmitScale(emitRate)
        updateColor()

        // Puffs are recycled and the emitter refreshed only when the wind target actually changed
        // while the fire is on.
        var updateEmitter = false
        if (smoke.getTargetWind() != windSpeed) {
            smoke.setWindSpeed(windSpeed)
            updateEmitter = true
        }

        if (isFireOn() && updateEmitter) {
            smoke.recyclePuffs()
            smoke.refresh()
        }
        updatePlayState()
    }

    private fun updateColor() {
        // Winter days use the "snow" colour scheme and every other season uses "ground".
        val colorScheme = if ("winter" == context.getDay().getSeasonId()) "snow" else "ground"
        context.updateColorTransform(smoke.requestColorTransform(), colorTransform, colorScheme)
        smoke.applyColorTransform()
    }

    private fun updatePlayState() {
        val fireOn = isFireOn()
        // Returns early when the play state already matches, so repeated schedule events do not
        // restart the puffs. Switching on recycles and refreshes before playing, and switching off
        // recycles before stopping.
        if (smoke.isPlaying() == fireOn) return
        smoke.recyclePuffs()
        if (fireOn) {
            smoke.refresh()
        }
        smoke.setPlay(fireOn)
    }

    override fun doBeforeChildrenDispose() {
        // Guards the lateinit fields, which are unset if init() never ran.
        if (isInitialized) {
            fireMonitor.dispose()
            smoke.dispose()
        }
    }

    override fun onLandscapeChanged(delta: LandscapeContextDelta) {
        if (delta.all || delta.weather) {
            updateSmoke()
            return
        }
        if (delta.light) {
            updateColor()
        }
    }

    override fun onFireChanged(fireOn: Boolean) {
        // The smoke plays only when the caller's flag and the schedule both say the fire is on.
        smoke.setPlay(fireOn && isFireOn())
    }

    override fun init() {
        fireMonitor = SleepMonitor()
        // Hours of the day when the fire is burning
        fireMonitor.setSegments(
            listOf(
                SleepSegment(7.0f, "on"),
                SleepSegment(10.0f, "off"),
                SleepSegment(14.0f, "on"),
                SleepSegment(16.083f, "off"),
                SleepSegment(19.0f, "on"),
                SleepSegment(20.0f, "off")
            )
        )
        // The monitor tracks the landscape's moment, so its "on"/"off" state follows the displayed
        // time.
        fireMonitor.setMoment(context.momentModel.moment)

        // Throws ClassCastException unless the atlas tree is a SpriteTree and "Puff2" is a
        // TextureImage.
        val spriteTree = AppHost.getInstance().textureRepo.atlas.spriteTree as SpriteTree
        val displayObject = spriteTree.findDisplayObject("Puff2")
        smoke = SlowSmoke(arrayOf((displayObject as TextureImage).getRegion()), null)
        val scale = getScale()
        smoke.scaleX = scale
        smoke.scaleY = scale
    }

    override fun doAttach() {
        container.addChild(smoke)
        fireMonitor.event.addListener(fireListener)

        updateSmoke()
        // The smoke starts playing on attach only if the part is active and the fire is on.
        smoke.setPlay(isActive() && isFireOn())
    }

    override fun doDetach() {
        // Detach only unhooks; the monitor and smoke live on until doBeforeChildrenDispose().
        container.removeChild(smoke)
        fireMonitor.event.removeListener(fireListener)
    }

    companion object {
        /**
         * Read once when the class loads, so changing Debug.enabled later does not affect
         * isFireOn().
         */
        private val debugMode = Debug.enabled
    }
}
