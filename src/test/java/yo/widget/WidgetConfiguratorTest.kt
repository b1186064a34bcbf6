/*
 * Robolectric tests of the widget configuration activity, run as a launcher would use it. Each
 * test starts the weather server with the home's info loaded, has the shadow AppWidgetManager
 * create a widget, and opens the activity with that widget's id. The tests work the screen's
 * views, such as the switch, seek bar, colour, location row and create button. They then check the
 * activity's result, the saved widget preferences and the preview. Enabling geolocation before the
 * create click brings up the background-location notice, whose answers run through the main
 * looper. tearDown destroys the activity, deletes the widget and stops the server, in that order.
 */
package yo.widget

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import server.LoopbackServer
import yo.app.R
import yo.host.HostApp
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationPickerActivity
import yo.ui.view.YoSwitch

@RunWith(RobolectricTestRunner::class)
class WidgetConfiguratorTest {
    private lateinit var server: LoopbackServer
    /**
     * The id the shadow manager gave the widget: the result intent must carry it back, and
     * tearDown deletes it.
     */
    private var widgetId = 0
    private lateinit var controller: ActivityController<WidgetConfigurationActivity>
    private lateinit var activity: WidgetConfigurationActivity

    @Before
    fun setUp() {
        server = startHomeServer()
        // The launcher has bound the widget and asks for its configuration before placing it.
        widgetId = shadowOf(appWidgetManager()).createWidget(AppWidgetProvider::class.java, R.layout.mini_widget_layout)
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // setup() takes the activity through create, start and resume, so its views exist before
        // any test touches them.
        controller = Robolectric.buildActivity(WidgetConfigurationActivity::class.java, intent).setup()
        activity = controller.get()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        HostApp.getInstance().getWidgetManager().deleteWidget(widgetId)
        server.stop()
    }

    /**
     * The form's location label, not the preview's; clicking it opens the picker.
     */
    private fun locationName(): TextView = activity.findViewById<View>(R.id.location_property).findViewById(R.id.location_name)

    /**
     * The notice shows when the home comes from the device's location.
     */
    private fun createWithNotice() {
        YoModel.locationManager.isGeoLocationEnabled = true
        // No background-location permission is granted here, so this click brings up the notice
        // dialog instead of saving.
        activity.findViewById<TextView>(R.id.create_widget_button).performClick()
    }

    /**
     * Searches only inside the preview holder, so the form's own location_name is not the one
     * matched.
     */
    private fun previewText(id: Int): String =
        activity.findViewById<ViewGroup>(R.id.preview_holder).findViewById<TextView>(id).text.toString()

    @Test
    fun previewsTheSettingsAndSavesThem() {
        assertEquals("London", previewText(R.id.location_name))
        activity.findViewById<YoSwitch>(R.id.bold_font).isChecked = true
        // A progress of 25 is expected back as an alpha of 0.75, that is 1 - 25/100.
        activity.findViewById<SeekBar>(R.id.background_alpha_seekBar).progress = 25
        // One click is expected to leave the text colour black, as the saved value shows below.
        activity.findViewById<View>(R.id.text_color).performClick()
        // With the permission already granted, the create click saves at once and no dialog has to
        // be answered.
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        activity.findViewById<TextView>(R.id.create_widget_button).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The launcher learns which widget was configured from this extra in the RESULT_OK intent.
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(activity.isFinishing)
        val saved = HostApp.getInstance().getWidgetModel().getWidgetInfos()
        assertTrue(saved.boldText)
        assertEquals(0.75f, saved.getBackgroundAlpha(), 0.001f)
        assertEquals(android.graphics.Color.BLACK, saved.textColor)
        assertEquals("#home", saved.findById(widgetId)!!.locationId)
    }

    @Test
    fun theBackgroundLocationNoticeCancelledStopsTheSave() {
        createWithNotice()
        // Cancelling the dialog rather than pressing a button; idling the looper runs the cancel
        // handling before the checks.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        ShadowLooper.idleMainLooper()

        assertFalse(activity.isFinishing)
        assertEquals(null, HostApp.getInstance().getWidgetModel().getWidgetInfos().findById(widgetId))
    }

    @Test
    fun theNoticeAsksForThePermissionThenSaves() {
        createWithNotice()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, request.requestedPermissions[0])
        // Robolectric does not answer permission requests, so the denial is delivered by hand with
        // the request's own code; even a denial must end in a save.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun picksTheLocationWithThePicker() {
        locationName().performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LocationPickerActivity::class.java.name, picker.intent.component!!.className)
        // receiveResult below routes the answer back by the same intent this request started.
        assertEquals(2, picker.requestCode)
        // The picker lists the home, then the fixed home (London).
        val pickerActivity = Robolectric.buildActivity(LocationPickerActivity::class.java, picker.intent).setup().get()
        val list = pickerActivity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // Row position 1 with row id 1, the second entry.
        list.performItemClick(null, 1, 1)
        val result = shadowOf(pickerActivity)
        // Hands the picker's result to the configurator as if the picker had finished.
        shadowOf(activity).receiveResult(picker.intent, result.resultCode, result.resultIntent)

        assertEquals("London", locationName().text.toString())
        assertEquals("London", previewText(R.id.location_name))
    }
}
