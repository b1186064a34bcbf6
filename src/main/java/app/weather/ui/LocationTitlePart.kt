/*
 * Shows the selected location's formatted title in one text field and keeps it current. The field
 * is built on first access. attach subscribes a listener to the location manager's change event,
 * and each change posts refresh onto the owner's thread. detach removes the same listener.
 */
package app.weather.ui

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import text.TextField
import text.TextFactory
import yo.lib.mp.model.location.LocationInfoCollection

class LocationTitlePart : BaseWeatherPanel() {
    /**
     * Created lazily so that the owner's text style is read only when the field is first used, not
     * when the part is constructed.
     */
    private val textLazy = lazy {
        val text = TextFactory.create(owner.getTextStyle())
        text.align = 0
        text
    }
    private val text: TextField
        get() = textLazy.value
    private val locationListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // Refresh on the owner's thread
            owner.getThreadController().post { refresh() }
        }
    }


    private fun applyColors() {
        text.setMultColor(owner.getTextColor())
        text.alpha = (owner.getTextAlpha())
    }


    override fun attach() {
        owner.momentModel.location.locationManager.onChange.add(locationListener)
    }

    override fun detach() {
        owner.momentModel.location.locationManager.onChange.remove(locationListener)
    }

    override fun getDisplay(): DisplayObject = text

    override fun updateStyle() {
        applyColors()
    }

    override fun refresh() {
        val locationManager = owner.momentModel.location.locationManager
        val id = locationManager.resolveId(locationManager.selectedId)
        val info = LocationInfoCollection.getOrNull(id)
        // A resolved id with no entry in the collection is treated as fatal rather than shown as a
        // blank title.
        if (info == null) throw RuntimeException("info missing for locationId=" + id)
        val title = info.formatTitle()
        text.setText(title)
        applyColors()
    }

}
