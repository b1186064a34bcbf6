/*
 * Sets up a widget's configuration screen in stages. onCreate marks the result as cancelled,
 * checks the widget id, loads the info of the widget's location and only then builds the
 * WidgetConfigurator. After that it hands the configurator colour taps, activity and permission
 * results, and lifecycle calls. Every forwarding call tolerates a configurator that doesn't exist
 * yet.
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import yo.app.R
import yo.host.HostApp
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId

/**
 * The screen that the launcher opens to configure a widget (or that reopens it for a placed one).
 * Its logic is the [WidgetConfigurator]; a tap on a colour row picks that row's next colour.
 */
class WidgetConfigurationActivity : FragmentActivity() {
    /**
     * Made once the info of the widget's place is known.
     */
    private var configurator: WidgetConfigurator? = null
    /**
     * Maps each colour row id to the index in COLORS of its last pick; a missing key means the row
     * hasn't been tapped yet.
     */
    private val colorIndexes = HashMap<Int, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Backing out leaves no widget.
        setResult(RESULT_CANCELED)
        // A missing extra yields INVALID_APPWIDGET_ID, which is handled just below.
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // Without a widget there is nothing to configure: the activity ends, as Android's configure
        // activities do.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setContentView(R.layout.widget_configuration)
        val hostApp = HostApp.getInstance()
        // On a fresh install the home is defined here; the configurator starts once the info of the
        // widget's place is known, as its preview needs it.
        hostApp.defineHome()
        // A null entry means the widget has no saved settings, which is passed on as a new widget.
        val info = hostApp.getWidgetModel().getWidgetInfos().findById(widgetId)
        val locationManager = YoModel.locationManager
        // A widget without an entry uses HOME. checkNotNull throws if the id can't be resolved.
        val task = locationManager.requestInfo(checkNotNull(locationManager.resolveId(info?.locationId ?: LocationId.HOME)))
        task.setOnFinishCallbackFun {
            // A failed request never builds the configurator, and the screen stays with its bare
            // layout. The isDestroyed check skips a screen that closed while the request ran.
            if (task.isSuccess && !isDestroyed) startConfigurator(widgetId, info == null)
        }
        task.start()
    }

    private fun startConfigurator(widgetId: Int, newWidget: Boolean) {
        val configurator = WidgetConfigurator(this)
        this.configurator = configurator
        configurator.setWidgetId(widgetId)
        configurator.setProviderType(HostApp.getInstance().getWidgetManager().getProviderType(widgetId))
        configurator.setNewWidget(newWidget)
        // The setters run first because initViews is the step that uses them.
        configurator.initViews()
        for (rowId in intArrayOf(R.id.background_color, R.id.text_color)) {
            // The listeners are attached only once the configurator exists, so checkNotNull in
            // pickNextColor holds.
            findViewById<View>(rowId).setOnClickListener { pickNextColor(rowId) }
        }
    }

    private fun pickNextColor(rowId: Int) {
        // Each row cycles on its own. The first tap gives (-1 + 1) % 5 = 0, which is black; the
        // fifth tap gives the dark green; the sixth wraps back to 0.
        val index = ((colorIndexes[rowId] ?: -1) + 1) % COLORS.size
        colorIndexes[rowId] = index
        checkNotNull(configurator).onColorSelected(rowId, COLORS[index])
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that arrive before the configurator exists are dropped.
        configurator?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        configurator?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPause() {
        super.onPause()
        configurator?.onPause()
    }

    override fun onDestroy() {
        // The configurator is shut down before the activity's own teardown.
        configurator?.onDestroy()
        super.onDestroy()
    }

    companion object {
        private val COLORS = intArrayOf(Color.BLACK, Color.WHITE, Color.DKGRAY, Color.BLUE, Color.rgb(0, 96, 0))
    }
}
