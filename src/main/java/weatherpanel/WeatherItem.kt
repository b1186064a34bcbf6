/*
 * Defines the parts that a weather panel stacks. Each item gives the panel one display object, and
 * the panel attaches, updates, recolours and detaches it. WeatherTextItem covers a single text
 * field that needs no attach or detach work; the two events carry a link to open and a wind that
 * cannot be shown.
 */
package weatherpanel

import rs.lib.mp.pixi.DisplayObject
import text.TextField
import yo.lib.mp.model.weather.Wind
import rs.lib.mp.event.Event

/**
 * A part of the [WeatherPanel]: one display object that shows one thing about the host's moment.
 * The host attaches it, updates it when the moment changes, recolours it when the style changes
 * and detaches it.
 */
abstract class WeatherItem {
    /**
     * The panel sets this before any other call; reading it earlier throws.
     */
    lateinit var host: WeatherPanel

    abstract fun attach()

    abstract fun detach()

    abstract fun getDisplayObject(): DisplayObject

    /**
     * Shows the host's moment.
     */
    abstract fun update()

    open fun refreshColors() {
    }
}

/**
 * An item that is one text field, its text from [formatText].
 */
abstract class WeatherTextItem : WeatherItem() {
    abstract val textField: TextField

    open fun formatText(): String? = null

    override fun attach() {}

    override fun detach() {}

    override fun getDisplayObject(): DisplayObject = textField

    override fun update() {
        textField.setText(formatText() ?: "")
        refreshColors()
    }

    override fun refreshColors() {
        textField.setMultColor(host.getColorLight())
        textField.alpha = host.getItemAlpha()
    }
}

/**
 * Asks the program to open a link (the weather provider's page).
 */
class LinkOpenEvent(val url: String) : Event("linkOpen")

/**
 * Reports a wind that has no speed to show.
 */
class WindErrorEvent(val wind: Wind) : Event("windError")
