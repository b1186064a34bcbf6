/*
 * Declares a single refresh() call for controllers that can redraw when asked.
 */
package widgetcontroller

/**
 * A widget controller that redraws on request, e.g. after its settings changed.
 */
interface RefreshableWidgetController {
    fun refresh()
}
