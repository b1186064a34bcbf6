/*
 * Gives each inspector part a link to its owner, plus defaults that forward between the two forms,
 * so a part overrides only the form it uses.
 */
package app.weather.ui

import rs.lib.mp.pixi.DisplayObject

/**
 * A part of the [InspectorPanel] that shows one thing about the owner's moment. Parts come in two
 * forms, and the defaults join them: attach/detach, getDisplay, updateStyle (recolour) and
 * refresh (reload), or init/dispose, getDisplayObject, refresh (recolour) and update (reload).
 * The owner calls attach, getDisplay, update, updateStyle and detach.
 */
abstract class BaseWeatherPanel {
    /**
     * Set in InspectorPanel's init before any part method runs, so owner and getHost are ready by
     * attach.
     */
    lateinit var owner: InspectorPanel

    fun getHost(): InspectorPanel = owner

    open fun attach() = init()

    open fun detach() = dispose()

    open fun init() {
    }

    open fun dispose() {
    }

    /**
     * getDisplay and getDisplayObject default to each other, so every part overrides at least one
     * of them.
     */
    open fun getDisplay(): DisplayObject = getDisplayObject()

    open fun getDisplayObject(): DisplayObject = getDisplay()

    /**
     * Applies the owner's colours.
     */
    open fun updateStyle() = refresh()

    open fun refresh() {
    }

    /**
     * Shows the owner's moment.
     */
    open fun update() = refresh()
}
