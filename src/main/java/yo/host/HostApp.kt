package yo.host

import android.app.Application
import core.AppContextProvider
import i18n.Localization
import kotlinx.serialization.json.JsonPrimitive
import p5.Log
import p5.Platform
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.moment.MomentModel
import java.io.InputStream

/**
 * The program's Application: points the model at the app's files and loads locales. The
 * program's start (MainActivity) asks it for the home location and its moment model.
 */
class HostApp : Application() {
    /**
     * Reads a locale file: a JSON object of English strings and their translations.
     */
    class LocaleLoader {
        fun load(stream: InputStream, code: String) {
            val text = stream.use { it.readBytes().toString(Charsets.UTF_8) }
            val json = JsonUtil.parseObject(text) ?: throw IllegalArgumentException("locale $code: not an object")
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
        instance = this
        Platform.context = this
        AppContextProvider.setContext(this)
        YoModel.setup(filesDir.path)
    }

    fun getLocaleLoader(): LocaleLoader = localeLoader

    /**
     * Makes the home location ("#home", the fixed home of the options, else the one of the
     * resource home_location_id) with its moment model, and loads its weather. Call on the main
     * thread once its loop runs.
     */
    fun startModel(): MomentModel {
        homeMomentModel?.let { return it }
        val locationManager = YoModel.locationManager
        if (!locationManager.isFixedHomeDefined) {
            locationManager.fixedHomeId = getString(yo.app.R.string.home_location_id)
        }
        val location = Location(locationManager, "home")
        location.select(LocationId.HOME)
        val model = MomentModel(location, "home")
        homeLocation = location
        homeMomentModel = model
        location.weather.loadWeather(false, 0L, false)
        Log.i("HostApp", "model started, home=${location.resolvedId}")
        return model
    }

    fun stopModel() {
        homeMomentModel?.dispose()
        homeLocation?.dispose()
        homeMomentModel = null
        homeLocation = null
    }

    companion object {
        private var instance: HostApp? = null

        @JvmStatic
        fun getInstance(): HostApp = checkNotNull(instance) { "HostApp not created" }
    }
}
