/*
 * Builds a decorated tree from named children of the given container and recolors it from the
 * landscape context's light and ground transforms whenever it is added to the stage or the
 * landscape or size changes. The constructor looks up the parts, gives each ball a random color,
 * builds a Garland on the "garland" child and subscribes the listeners; dispose removes them
 * again. At night updateColors attaches a tap handler: a tap plays a light-switch sound, toggles
 * nightEnabled and recolors. By day the handler is detached. The value set by setAmbientLight is
 * passed to computeTransform on each recolor.
 */
package landscape.newyear

import x5.ColorTransforms
import decoration.Garland
import landscape.LandscapeView
import landscape.LandscapeContextDelta
import layout.TapListener
import random.RandomSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2

/**
 * Controls newyears tree branches, ball colors, lights switch and garland animation.
 */
class NewyearTreeController(
    private val landscapeView: LandscapeView,
    private val container: DisplayObjectContainer,
) {
    private val background: DisplayObject = container.getChildByName("background")
    private val branches: DisplayObject = container.getChildByName("branches")
    private val starDay: DisplayObject = container.getChildByName("starDay")
    private val starNight: DisplayObject = container.getChildByName("starNight")
    /**
     * These two casts fail with ClassCastException at construction if the named children are not
     * containers.
     */
    private val ballsFront = container.getChildByName("ballsFront") as DisplayObjectContainer
    private val ballsBack = container.getChildByName("ballsBack") as DisplayObjectContainer
    /**
     * Flipped by every tap; together with night it decides whether starNight is shown.
     */
    private var nightEnabled = true
    /**
     * The three transforms are allocated once and overwritten on every recolor; tempTransform
     * holds the night branch mix.
     */
    private val groundTransform = ColorTransforms.create()
    private val tempTransform = ColorTransforms.create()
    private val lightTransform = ColorTransforms.create()
    private val garland: Garland
    private val lightAnimator = TapListener()
    /**
     * Starts false, so the first recolor at night attaches the tap handler and the first recolor
     * by day does nothing to it.
     */
    private var lastNightState = false
    /**
     * Stays NaN until setAmbientLight is called.
     */
    private var ambientLight = Float.NaN

    /**
     * Recoloring on add makes the tree match the current light as soon as it is shown.
     */
    private val addedToStageListener: (Unit) -> Unit =
        {
            updateColors()
        }

    private val removedFromStageListener: (Unit) -> Unit =
        {
        }

    private val contextDeltaListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // Only a landscape or size change triggers a recolor; other deltas are ignored.
            val delta = value.data as LandscapeContextDelta
            if (delta.landscapeChanged || delta.sizeChanged) {
                updateColors()
            }
        }
    }

    /**
     * Everything subscribed here is removed in dispose. Interaction stays off until updateColors
     * sees night.
     */
    init {
        container.name = "newyearTree"
        colorizeBalls()
        val landscapeContext = landscapeView.landscapeContext
        val ball = container.getChildByName("garland") as DisplayObjectContainer
        garland = Garland(ball, landscapeContext.landscape.ticker)
        garland.setLightSwitch(landscapeContext.lightSwitch)
        garland.amplitude = 0.9f
        garland.period = 15000f
        garland.setBallCount(4)
        landscapeContext.contextChange.add(contextDeltaListener)
        container.getOnAddedToStage().add(addedToStageListener)
        container.getOnRemovedFromStage().add(removedFromStageListener)
        container.setInteractive(false)
    }

    /**
     * This property is declared after the init block, so it is assigned only once init has
     * finished. A tap plays the sound before toggling nightEnabled, then recolors so starNight is
     * shown or hidden.
     */
    private val tapHandler = object : TapListener.Handler() {
        override fun handle(e: InputEvent) {
            sendLightSwitchEvent()
            nightEnabled = !nightEnabled
            updateColors()
        }
    }

    private fun colorizeBalls() {
        colorizeBallGroup(ballsFront)
        colorizeBallGroup(ballsBack)
    }

    /**
     * Every child must be a container, or the cast throws. Children without a "color" child are
     * skipped. If nextFloat returns a value in [0, 1), the index falls in 0..8; for example 0.5 ×
     * 9 = 4.5 gives index 4.
     */
    private fun colorizeBallGroup(group: DisplayObjectContainer) {
        val size = group.getChildren().size
        for (i in 0..<size) {
            val ball = group.getChildAt(i) as DisplayObjectContainer
            val color = ball.getChildByNameOrNull("color")
            if (color == null) continue
            val colorTransform = color.requestColorTransform()
            val index = (ballColors.size * RandomSource.nextFloat()).toInt()
            ColorTransforms.fill(colorTransform, ballColors[index])
            color.applyColorTransform()
        }
    }

    /**
     * Reused for each sound; only x is reset before the conversion.
     */
    private val tmpPoint = Point2()
    /**
     * Does nothing without a sound manager. It converts the container's local x = 0 to global
     * coordinates, then into lightSwitchView's local space. checkNotNull throws if that view is
     * null.
     */
    private fun sendLightSwitchEvent() {
        val soundManager = landscapeView.landscapeContext.soundManager
        if (soundManager == null) return
        tmpPoint.x = 0f
        val treePoint = container.localToGlobal(tmpPoint)
        val distance = checkNotNull(landscapeView.lightSwitchView).globalToLocal(treePoint)

        // For example, distance.x 300 in a 1200-wide view gives 300/1200 × 2 − 1 = −0.5.
        val width = landscapeView.getViewWidth()
        // Stereo pan from -1 at the left edge to 1 at the right edge
        val pan = ((distance.x / width) * 2 - 1)
        soundManager.playSound("core/" + "light_switch_1", 0.1f, pan, 0)
    }

    private fun updateColors() {
        val landscapeContext = landscapeView.landscapeContext
        val isNight = landscapeContext.dayNight.isNight
        // Attach and detach run only when the night state flips, so the handler is never attached
        // twice.
        if (this.lastNightState != isNight) {
            this.lastNightState = isNight
            if (isNight) {
                lightAnimator.attach(container, tapHandler)
            } else {
                lightAnimator.detach()
            }
            container.setInteractive(isNight)
        }
        landscapeContext.computeTransform(this.lightTransform, ambientLight, "light")
        landscapeContext.computeTransform(this.groundTransform, ambientLight, "ground")
        var branchesTransform = groundTransform
        // At night the branches use a fixed color combined by ColorTransforms.multiply with the
        // light transform. By day they use the ground transform.
        if (isNight) {
            ColorTransforms.fill(tempTransform, 0x707070)
            ColorTransforms.multiply(tempTransform, lightTransform, tempTransform)
            branchesTransform = tempTransform
        }

        background.setColorTransform(groundTransform)
        branches.setColorTransform(branchesTransform)
        starDay.setColorTransform(groundTransform)
        // starNight's transform is set only while it is visible.
        val night = isNight && nightEnabled
        starNight.setVisible(night)
        if (night) {
            starNight.setColorTransform(lightTransform)
        }
        // Both ball layers share the branch transform.
        ballsFront.setColorTransform(branchesTransform)
        ballsBack.setColorTransform(branchesTransform)
        garland.update(lightTransform, isNight)
    }


    /**
     * Detaches only if night had attached the handler, then clears the flag so a later recolor
     * would attach again.
     */
    fun dispose() {
        if (this.lastNightState) {
            lightAnimator.detach()
            this.lastNightState = false
        }
        garland.dispose()
        landscapeView.landscapeContext.contextChange.remove(contextDeltaListener)
        container.getOnAddedToStage().remove(addedToStageListener)
        container.getOnRemovedFromStage().remove(removedFromStageListener)
    }

    /**
     * Does not recolor; the value takes effect on the next updateColors.
     */
    fun setAmbientLight(value: Float) {
        ambientLight = value
    }

    fun setGarlandEnabled(enabled: Boolean) {
        garland.setEnabled(enabled)
    }

    companion object {
        /**
         * Nine colors, one picked at random per ball.
         */
        private val ballColors = intArrayOf(0xD62C2C, 0x952BC2, 0xD91C73, 0xE59902, 0xFFE034, 0x67A461, 0x2F45D8, 0x2987C9, 0xFFFFFF)
    }
}
