/*
 * Collects the window's state behind one object. The stage and the moment model come in through
 * the constructor, and everything else is built together with the model. Screens reach the pieces
 * through getters, and navigation goes out as events that the window listens to, not as direct
 * calls.
 */
package app

import app.header.HeaderModel
import app.weather.WeatherStage
import gl.RsTheme
import rs.lib.mp.event.EventDispatcher
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.alert.WeatherAlertReport

/**
 * The main window's model as its screen sees it: the stage, the location and its moment, the
 * window's mode, the system bars' insets, and navigation to the app's other screens.
 */
class MainModel(private val stage: WeatherStage, private val momentModel: MomentModel) {
    /**
     * The getter gets another JVM name because the default one would clash with getLocationModel
     * below.
     */
    @get:JvmName("locationModelProperty")
    val locationModel = LocationModel()
    private val navigator = Navigator()
    /**
     * Properties initialize in declaration order, so this model passes itself to HeaderModel
     * before systemInsets and landscapeHolder are set.
     */
    private val headerModel = HeaderModel(this)
    private val systemInsets = SystemInsets()

    /**
     * 0 the regular screen, 1 location search first, 2 the compact (widget-like) screen.
     */
    private var mode = 0
    private var displayMode = 0

    fun setMode(value: Int) {
        mode = value
    }

    fun getStage(): WeatherStage = stage
    fun getTheme(): RsTheme = stage.getTheme()
    fun getMode(): Int = mode
    fun getDisplayMode(): Int = displayMode
    fun getLocationModel(): LocationModel = locationModel
    fun getMomentModel(): MomentModel = momentModel
    fun getNavigator(): Navigator = navigator
    fun getHeaderModel(): HeaderModel = headerModel
    fun getSystemInsets(): SystemInsets = systemInsets

    /**
     * Answers from the enclosing model's momentModel, so the location is always that of the moment
     * model the screen shows.
     */
    inner class LocationModel {
        fun getLocation(): Location = momentModel.location
        fun getMomentModel(): MomentModel = momentModel

        val momentController: MomentController get() = momentModel.momentController

        fun requireInfo(): LocationInfo = momentModel.location.requireInfo()
    }

    // --- What the landscape editor reads ---

    /**
     * The moment of the place: its time, sun and weather.
     */
    val environment: MomentModel get() = momentModel

    fun getLocation(): LocationModel = locationModel

    fun getLandscape(): LandscapeHolder = landscapeHolder

    private val landscapeHolder = LandscapeHolder()

    /**
     * The landscape that the model selects: the user's, else the landscape of the day.
     */
    class LandscapeHolder {
        fun requireMainInfo(): LandscapeInfo {
            val manager = YoModel.landscapeManager
            // A selected id wins; with none selected, the manager's default id is used. An id
            // missing from the collection still yields a fresh LandscapeInfo for it, so this never
            // returns null.
            val id = manager.selectedLandscapeId ?: manager.defaultLandscapeId
            return LandscapeInfoCollection.getOrNull(id) ?: LandscapeInfo(id)
        }
    }

    /**
     * The heights of the system's status and navigation bars over the window, in pixels.
     */
    class SystemInsets {
        var statusBarHeight = 0f
        var navigationBarHeight = 0

        /**
         * Explicit JVM names keep these functions from clashing with the getters generated for the
         * properties above.
         */
        @JvmName("getStatusBarHeightFn") fun getStatusBarHeight(): Float = statusBarHeight
        @JvmName("getNavigationBarHeightFn") fun getNavigationBarHeight(): Int = navigationBarHeight
    }

    /**
     * Opens the app's other screens: the window listens and starts them.
     */
    class Navigator {
        /**
         * The payload differs by event: nothing for the search, a Pair of location id and report
         * for an alert, and the page name for settings. Listeners must read each payload as such.
         */
        val onOpenLocationSearch = EventDispatcher()
        val onOpenWeatherAlert = EventDispatcher()
        val onOpenSettings = EventDispatcher()

        fun openLocationSearch() {
            onOpenLocationSearch.dispatch(null)
        }

        fun openWeatherAlert(locationId: String, report: WeatherAlertReport) {
            onOpenWeatherAlert.dispatch(Pair(locationId, report))
        }

        /**
         * Opens the settings page named, e.g. "currentSettings" (the weather source).
         */
        fun openSettings(page: String) {
            onOpenSettings.dispatch(page)
        }
    }
}
