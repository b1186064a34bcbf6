/*
 * An Application subclass that stores itself as the static instance in onCreate and points the
 * platform and the model at the app's context and files. It then starts the host services: the
 * theme flag, settings, resolution suffixes and ad owners. The home location and moment model are
 * made on demand by startModel, which returns the existing model if there is one, and freed by
 * stopModel. Widgets can call defineHome alone. Theme listeners are told only when the night-mode
 * bit of the configuration flips, and the widget model and manager are made on first request.
 */
package yo.host

import android.content.res.Configuration
import ads.StandInAdvertising
import ads.ui.AndroidInterstitialOwner
import ads.ui.AndroidRewardedVideoOwner
import app.App
import device.ResolutionSuffixes
import core.AppContextProvider
import i18n.Localization
import kotlinx.serialization.json.JsonPrimitive
import p5.Log
import p5.Platform
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.moment.MomentModel
import yo.widget.WidgetManager
import yo.widget.WidgetModel
import java.io.InputStream

/**
 * The program's Application: points the model at the app's files and loads locales. The
 * program's start (MainActivity) asks it for the home location and its moment model.
 */
class HostApp : App() {
    /**
     * Reads a locale file: a JSON object of English strings and their translations.
     */
    class LocaleLoader {
        fun load(stream: InputStream, code: String) {
            // use closes the stream; the whole file is read into memory as UTF-8.
            val text = stream.use { it.readBytes().toString(Charsets.UTF_8) }
            // Input that does not parse to a JSON object fails with an IllegalArgumentException
            // naming the locale code.
            val json = JsonUtil.parseObject(text) ?: throw IllegalArgumentException("locale $code: not an object")
            // A value that is not a JSON primitive, such as a nested object or array, is stored as
            // an empty string and does not fail.
            Localization.load(code, json.mapValues { (it.value as? JsonPrimitive)?.content ?: "" })
        }
    }

    private val localeLoader = LocaleLoader()

    /**
     * The home location and its moment model, made by [startModel].
     */
    var homeLocation: Location? = null
        private set

    var homeMomentModel: MomentModel? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // Set first, so getInstance works for everything onCreate calls after it.
        instance = this
        Platform.context = this
        AppContextProvider.setContext(this)
        YoModel.setup(filesDir.path)
        startHostServices()
    }

    fun getLocaleLoader(): LocaleLoader = localeLoader

    /**
     * Told when the app's theme turns dark or light.
     */
    fun interface ThemeListener {
        fun onThemeChanged(dark: Boolean)
    }

    private val themeListeners = ArrayList<ThemeListener>()
    private var isDarkTheme = false
    private var settings: HostSettings? = null
    private var widgetModel: WidgetModel? = null
    private var widgetManager: WidgetManager? = null

    /**
     * The host's part of the start: settings, the screen watcher and the ad network.
     */
    private fun startHostServices() {
        // The starting theme is taken here, so the first onConfigurationChanged has a value to
        // compare against.
        isDarkTheme = isDark(resources.configuration)
        settings = HostSettings()
        ResolutionSuffixes.init()
        YoAdvertisingAccess.primaryAdvertising = StandInAdvertising()
        YoAdvertisingAccess.interstitialOwner = AndroidInterstitialOwner(INTERSTITIAL_AD_UNIT)
        YoAdvertisingAccess.rewardedVideoOwner = AndroidRewardedVideoOwner(REWARDED_AD_UNIT)
    }

    fun getSettings(): HostSettings? = settings

    /**
     * Made on the first call and kept; later calls return the same object.
     */
    fun getWidgetModel(): WidgetModel = widgetModel ?: WidgetModel().also { widgetModel = it }

    fun getWidgetManager(): WidgetManager = widgetManager ?: WidgetManager(this).also { widgetManager = it }

    /**
     * Only widgets run: the main screen's model is not started.
     */
    fun isWidgetMode(): Boolean = homeMomentModel == null && widgetManager?.hasWidgets() == true

    fun addThemeListener(listener: ThemeListener) {
        themeListeners.add(listener)
    }

    fun removeThemeListener(listener: ThemeListener) {
        themeListeners.remove(listener)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val dark = isDark(newConfig)
        // A configuration change that keeps the night-mode bit notifies no one.
        if (dark == isDarkTheme) return
        isDarkTheme = dark
        // Iterates over a copy, so a listener may remove itself during the loop without a
        // ConcurrentModificationException.
        themeListeners.toList().forEach { it.onThemeChanged(dark) }
    }

    private fun isDark(config: Configuration): Boolean =
        config.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /**
     * Starts the landscape of the day, and makes the home location ("#home", the fixed home of
     * the options, else the one of the resource home_location_id) with its moment model, and
     * loads its weather. Call on the main thread once its loop runs.
     */
    fun startModel(): MomentModel {
        // A second call returns the existing model and makes no new location.
        homeMomentModel?.let { return it }
        YoModel.landscapeManager.start()
        // The fixed home is defined before the location selects LocationId.HOME.
        defineHome()
        val location = Location(YoModel.locationManager, "home")
        location.select(LocationId.HOME)
        val model = MomentModel(location, "home")
        homeLocation = location
        homeMomentModel = model
        location.weather.loadWeather(false, 0L, false)
        Log.i("HostApp", "model started, home=${location.resolvedId}")
        return model
    }

    /**
     * Makes sure that the home is defined: for startModel, and for the widgets that run without
     * the main screen.
     */
    fun defineHome() {
        val locationManager = YoModel.locationManager
        // An existing fixed home is kept; the resource only fills it in when none is defined.
        if (!locationManager.isFixedHomeDefined) {
            locationManager.fixedHomeId = getString(yo.app.R.string.home_location_id)
        }
    }

    fun stopModel() {
        // The model is disposed before the location it was built over; both are then nulled, so a
        // later startModel builds them anew.
        homeMomentModel?.dispose()
        homeLocation?.dispose()
        homeMomentModel = null
        homeLocation = null
    }

    companion object {
        /**
         * Stays null until onCreate; getInstance throws IllegalStateException before then.
         */
        private var instance: HostApp? = null
        private const val INTERSTITIAL_AD_UNIT = "interstitial"
        private const val REWARDED_AD_UNIT = "rewarded"

        @JvmStatic
        fun getInstance(): HostApp = checkNotNull(instance) { "HostApp not created" }
    }
}
