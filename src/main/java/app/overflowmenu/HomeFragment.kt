/*
 * Turns the home window's menu commands into activity starts, dialogs or navigator calls. When the
 * fragment is made, it subscribes three listeners to the navigator's events, so openLocationSearch
 * and openSettings reach start() through those listeners rather than directly. Every activity goes
 * through start(), which shows a localized "Error" toast when nothing can handle the intent. The
 * location picker's answer comes back through onActivityResult, keyed by REQUEST_LOCATION_SEARCH,
 * and updates both the stored selected id and the moment model's location.
 */
package app.overflowmenu

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.Fragment
import home.HomeScreen
import i18n.Localization
import p5.Log
import p5.Platform
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import yo.location.ui.mp.search.LocationPickerActivity

/**
 * The home window's fragment of the main activity: it carries out what the overflow menu and the
 * window's navigator ask for, handing off to the activities, dialogs and pages that do it.
 */
class HomeFragment(val mainScreen: HomeScreen) : Fragment() {
    /**
     * Asks for the stars the app deserves; five go on to the store's page.
     */
    val ratingPrompt = RatingPrompt()

    /**
     * The test run of test builds: it logs the window's state.
     */
    val testController = Runnable { Log.i("HomeFragment", "test, mode=${mainScreen.getMode()}, moment=${mainScreen.getModel().getMomentModel()}") }

    /**
     * A getter, so the navigator is read again from the screen's model on every use.
     */
    private val navigator get() = mainScreen.getModel().getNavigator()

    /**
     * Passing REQUEST_LOCATION_SEARCH is what lets onActivityResult recognise the picker's answer.
     */
    private val locationSearchListener = EventListener<Any?> { start(Intent(requireActivity(), LocationPickerActivity::class.java), REQUEST_LOCATION_SEARCH) }
    /**
     * The page name goes along as the "page" extra; the default request code of -1 asks for no
     * result.
     */
    private val settingsListener = EventListener { page: String -> start(Intent(ACTION_SETTINGS).putExtra("page", page)) }
    /**
     * Only the report, the pair's second part, is used; the string is ignored.
     */
    private val alertListener = EventListener { e: Pair<String, WeatherAlertReport> -> showAlerts(e.second) }

    /**
     * These listeners call requireActivity, so the events must fire only while the fragment is
     * attached, or an IllegalStateException follows.
     */
    init {
        navigator.onOpenLocationSearch.add(locationSearchListener)
        navigator.onOpenSettings.add(settingsListener)
        navigator.onOpenWeatherAlert.add(alertListener)
    }

    fun onOverflowMenuClosed() {
        Log.i("HomeFragment", "overflow menu closed")
    }

    /**
     * Raises the navigator's event, which reaches locationSearchListener.
     */
    fun openLocationSearch() = navigator.openLocationSearch()

    /**
     * Goes through the navigator's event to settingsListener, which opens the "main" page.
     */
    fun openSettings() = navigator.openSettings("main")

    /**
     * The id of the moment model's location travels as the "locationId" extra.
     */
    fun reportWeather() = start(Intent(ACTION_REPORT_WEATHER).putExtra("locationId", mainScreen.getModel().getMomentModel().location.id))

    /**
     * The weather shows again: the heads-up display expands.
     */
    fun showWeather() {
        // The option is set first, so the choice holds even when there is no screen or heads-up
        // display and the next call does nothing.
        UiOptions.hud.setVisible(true)
        mainScreen.getScreen()?.getHud()?.setExpanded(true)
    }

    /**
     * With a screen and a heads-up display, their expansion decides; otherwise the stored option
     * answers.
     */
    fun isWeatherVisible(): Boolean = mainScreen.getScreen()?.getHud()?.isExpanded() ?: UiOptions.hud.isVisible()

    fun openHelp() = Platform.openUrl("https://" + YoModel.getRootDomain() + "/help")

    /**
     * With no store app to take the market URI, start() shows the error toast.
     */
    fun openRatePrompt() = start(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireActivity().packageName)))

    fun openWallpaper() = start(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER))

    fun shareApp() {
        val text = "https://" + YoModel.getRootDomain() + "/app"
        // The root-domain link is sent as plain text through a chooser titled with the localized
        // "Share".
        start(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), Localization.get("Share")))
    }

    /**
     * Shows the report's alerts, which are then read.
     */
    private fun showAlerts(report: WeatherAlertReport) {
        val alerts = report.sortedAlerts
        // The title is the first sorted alert's title, or "Weather alert". Each alert gives its
        // title and summary on separate lines, with nulls dropped, and alerts are separated by a
        // blank line. For example, alerts T1/S1 and T2 with no summary give "T1\nS1\n\nT2".
        AlertDialog.Builder(requireActivity())
            .setTitle(alerts.firstOrNull()?.title ?: Localization.get("Weather alert"))
            .setMessage(alerts.joinToString("\n\n") { listOfNotNull(it.title, it.summary).joinToString("\n") })
            .setPositiveButton(Localization.get("OK"), null)
            .show()
        val infoSet = WeatherManager.alertInfoSet
        // Alerts that have no entry in the info set are skipped; each marked info is applied, then
        // the whole set is.
        alerts.forEach { alert -> infoSet.infos[alert.id]?.let { it.isRead = true; it.apply() } }
        infoSet.apply()
    }

    /**
     * The location picker's answer: the picked location becomes the selected one, which the
     * window shows, and its weather loads. False for a result of another request.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false lets the caller pass results of other requests on.
        if (requestCode != REQUEST_LOCATION_SEARCH) return false
        val id = data?.getStringExtra("locationId")
        // A cancel or a missing id changes nothing, yet true is still returned because the request
        // was this fragment's.
        if (resultCode == Activity.RESULT_OK && id != null) {
            YoModel.locationManager.selectedId = id
            val location = mainScreen.getModel().getMomentModel().location
            location.select(id)
            // Loads weather for the newly selected location.
            location.weather.loadWeather(false, 0L, false)
        }
        return true
    }

    /**
     * Starts the activity of [intent], whose result comes back with a [requestCode] of 0 or more;
     * where the device has none, says so.
     */
    private fun start(intent: Intent, requestCode: Int = -1) {
        // Throws IllegalStateException if the fragment is not attached.
        val activity = requireActivity()
        try {
            // Android delivers no result for a negative request code, so only calls that give one
            // of 0 or more get an answer.
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, Localization.get("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    inner class RatingPrompt {
        fun show() {
            // The rows run from 1 to 5 stars, so index 4 is the five-star row; any other row just
            // closes the dialog.
            val stars = (1..5).map { "★".repeat(it) }.toTypedArray()
            AlertDialog.Builder(requireActivity())
                .setTitle(Localization.get("Rate"))
                .setItems(stars) { _, which -> if (which == 4) openRatePrompt() }
                .show()
        }
    }

    companion object {
        const val ACTION_SETTINGS = "yo.app.action.SETTINGS"
        const val ACTION_REPORT_WEATHER = "yo.app.action.REPORT_WEATHER"
        /**
         * Matched against the request code in onActivityResult.
         */
        const val REQUEST_LOCATION_SEARCH = 18
    }
}
