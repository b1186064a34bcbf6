package landscape

import landscape.LandscapeContext
import layout.Box
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import ui.Container

/**
 * Box that listens to landscape context events while it is active.
 */
abstract class ContextBoundComponent(
    private val landscapeContext: LandscapeContext,
) : Box() {
    /**
     * One listener instance, so the object removed on deactivation is the one that was added.
     */
    private val eventListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            onContextEvent(value)
        }
    }
    /**
     * Landscape context used by this component.
     */
    protected val context: LandscapeContext
        get() = landscapeContext

    /**
     * Container held by the landscape context.
     */
    val rootView: Container
        get() = landscapeContext.container

    /**
     * Handles context events while the component is active.
     * @param event event dispatched by the landscape context.
     */
    protected abstract fun onContextEvent(event: Event)

    override fun setActive(value: Boolean) {
        // Returning when the state is unchanged keeps the same listener from being added twice or
        // removed when it was never added.
        if (isActive() == value) return
        super.setActive(value)
        if (value) {
            // Context events reach onContextEvent only while the component is active.
            landscapeContext.onChange.add(eventListener)
        } else {
            landscapeContext.onChange.remove(eventListener)
        }
    }
}
