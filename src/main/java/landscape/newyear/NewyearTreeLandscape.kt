/*
 * Loads the sprite tree at "landscape/share/newyearTree" and wraps its "NewyearTreeSymbol"
 * container in a NewyearTreeController, scaled by the constructor's scale. Loading waits until the
 * light switch is on. While started, light-switch changes and landscape or weather deltas call
 * updateAttachment. Detaching disposes the controller and drops it.
 */
package landscape.newyear

import landscape.SpriteTreeLoader
import landscape.LandscapeContextDelta
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree

class NewyearTreeLandscape(
    scale: Float, id: String?, description: String?
) : SpriteTreeLoader("landscape/share/newyearTree", id, description) {
    /**
     * Null until createSpriteTree runs and again after onDetach; calls through it are null-safe.
     */
    private var tree: NewyearTreeController? = null

    override fun onContextDelta(delta: LandscapeContextDelta) {
        if (!delta.landscapeChanged && !delta.weatherChanged) return
        updateAttachment()
    }

    init {
        setScale(scale)
    }

    private val updateListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateAttachment()
        }
    }

    override fun onEnabledChanged(enabled: Boolean) {
        tree?.setGarlandEnabled(enabled)
    }

    protected override fun onAttach() {}

    protected override fun onDetach() {
        tree?.dispose()
        tree = null
    }

    /**
     * Ambient light and the garland flag are passed in when the controller is created; later
     * enabled changes reach it through onEnabledChanged.
     */
    protected override fun createSpriteTree(spriteTree: SpriteTree): DisplayObjectContainer {
        val container = spriteTree.findDisplayObject("NewyearTreeSymbol") as DisplayObjectContainer
        val controller = NewyearTreeController(landscapeView, container)
        controller.setAmbientLight(ambientLight)
        controller.setGarlandEnabled(isGarlandEnabled())
        tree = controller
        container.setScaleX(scale)
        container.setScaleY(scale)
        return container
    }

    override fun isReadyToLoad(): Boolean = landscapeContext.lightSwitch.isOn()

    override fun onStart() {
        super.onStart()
        landscapeContext.lightSwitch.onChange.add(updateListener)
    }

    /**
     * The listener is removed before super.onStop, the reverse of onStart.
     */
    override fun onStop() {
        landscapeContext.lightSwitch.onChange.remove(updateListener)
        super.onStop()
    }
}
