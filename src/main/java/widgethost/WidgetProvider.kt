/*
 * Routes the launcher's widget callbacks for one widget kind to the host's widget manager. Updates
 * reload and start widgets, option changes reach an existing controller, and deletions remove
 * widgets. Subclasses only choose the kind.
 */
package widgethost

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import yo.host.HostApp
import yo.widget.WidgetManager

/**
 * The launcher's entry to the program's widgets: the mini widget, and the base of the other
 * kinds. Each placed widget gets a controller from the widget manager.
 */
open class WidgetProvider(private val providerType: Int = WidgetManager.MINI) : AppWidgetProvider() {
    /**
     * Looked up again on every access instead of being held.
     */
    private val manager: WidgetManager
        get() = HostApp.getInstance().getWidgetManager()

    /**
     * A running widget loads its location's weather again (from the server once it has expired)
     * and redraws when it comes; a new widget loads it as it starts.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            manager.findWidgetController(id)?.reloadLocation()
            // startWidget runs for every id, existing or new, and its result is invalidated to
            // redraw.
            manager.startWidget(providerType, id).invalidate()
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        // Ignored when no controller exists for the id.
        manager.findWidgetController(appWidgetId)?.onOptionsChanged(newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach(manager::deleteWidget)
    }
}

class NanoWidgetProvider : WidgetProvider(WidgetManager.NANO)

/**
 * Which rows the configuration screen offers for the widget's kind.
 */
class ConfigurationState {
    var showLocationEnabled = false
    var showControlsEnabled = false
    /**
     * By default, only the font section is offered.
     */
    var fontSectionEnabled = true
}
