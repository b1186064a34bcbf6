/*
 * A single relay forwards both YoOptions.onChange and Formatter.changeEvent to onChange with a
 * null payload, so a listener cannot tell which one fired; both subscriptions are made in init.
 */
package yo.host

import rs.lib.mp.event.EventDispatcher
import units.Formatter
import yo.lib.mp.model.options.YoOptions

/**
 * The host's settings as the widgets see them: [onChange] tells that the options (the saved
 * widget settings among them) or the units changed.
 */
class HostSettings {
    @JvmField
    val onChange = EventDispatcher()

    private val relay = { _: Any? -> onChange.dispatch(null) }

    init {
        YoOptions.onChange.add(relay)
        Formatter.changeEvent.add(relay)
    }
}
