/*
 * Robolectric tests of the configuration screen when the home's info is not loaded beforehand, so
 * the preview has to wait for it. One test configures a widget the launcher placed before the
 * program ran. It picks the home through a faked picker result and sets the device theme and bold
 * text, then checks the drawn widget and the saved preferences. The other test opens the screen
 * with no widget id and expects it to end cancelled with nothing stored. With no shared setup,
 * each test cleans up its own activity, widget and server.
 */
package yo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.ProgramStart
import yo.app.R
import yo.host.HostApp
import yo.lib.mp.model.awaitMain
import yo.ui.view.YoSwitch

/**
 * The configuration screen on a fresh install: no home defined, no location info known.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetFreshInstallTest {
    @Test
    fun configuresAWidgetAddedBeforeTheProgramWasOpened() {
        // Only the server starts; unlike startHomeServer, no home is defined and no info is
        // requested.
        val server = ProgramStart().startWeatherServer()
        val launcher = shadowOf(appWidgetManager())
        val widgetId = launcher.createWidget(AppWidgetProvider::class.java, R.layout.mini_widget_layout)
        // The widget gets its size first, so it can be drawn as soon as it is configured.
        appWidgetManager().updateAppWidgetOptions(widgetId, sizeOptions(110, 40))
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val controller = Robolectric.buildActivity(WidgetConfigurationActivity::class.java, intent).setup()
        val activity = controller.get()
        // The preview shows once the home's info has come.
        awaitMain { activity.findViewById<ViewGroup>(R.id.preview_holder).childCount > 0 }

        activity.findViewById<YoSwitch>(R.id.bold_font).isChecked = true
        activity.findViewById<RadioGroup>(R.id.theme_group).check(R.id.theme_device)
        activity.findViewById<ViewGroup>(R.id.location_property).findViewById<TextView>(R.id.location_name).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The picker itself is never run: its answer is given straight back with the home's id
        // under locationId.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("locationId", HOME_ID))
        // No notice dialog is handled, so this click is expected to finish the screen directly.
        activity.findViewById<TextView>(R.id.create_widget_button).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // The launcher's view already holds the new settings right after the create click.
        val widget = launcher.getViewFor(widgetId)
        // The device theme wraps the widget's views; its name is the picked place's.
        assertEquals(R.id.empty_layout_root, widget.id)
        assertEquals("London", widget.findViewById<TextView>(R.id.location_name).text.toString())
        assertTrue(HostApp.getInstance().getWidgetModel().getWidgetInfos().boldText)
        controller.pause().stop().destroy()
        HostApp.getInstance().getWidgetManager().deleteWidget(widgetId)
        server.stop()
    }

    @Test
    fun withoutAWidgetIdTheScreenEndsCancelled() {
        val controller = Robolectric.buildActivity(WidgetConfigurationActivity::class.java, Intent()).setup()
        // The screen ends during setup alone, before any interaction.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).resultCode)
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        // Neither preferences nor a controller may exist under INVALID_APPWIDGET_ID after the
        // cancelled screen.
        assertNull(HostApp.getInstance().getWidgetModel().getWidgetInfos().findById(AppWidgetManager.INVALID_APPWIDGET_ID))
        assertNull(HostApp.getInstance().getWidgetManager().findWidgetController(AppWidgetManager.INVALID_APPWIDGET_ID))
    }
}
