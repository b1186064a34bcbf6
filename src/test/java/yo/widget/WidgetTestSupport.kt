/*
 * Shared helpers for the widget tests: a server start that also waits for the home's location
 * info, the home's id, the application's AppWidgetManager, and a one-size options bundle.
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.util.SizeF
import org.robolectric.RuntimeEnvironment
import server.LoopbackServer
import sizing.WidgetSizes
import yo.activity.ProgramStart
import yo.host.HostApp
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.awaitMain
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * The weather server stand-in with the start's London files, once the home's info is loaded.
 */
fun startHomeServer(): LoopbackServer {
    val server = ProgramStart().startWeatherServer()
    // The home is defined before its info is requested. The wait ends only when the collection
    // holds that info, so callers can read the home's name at once.
    HostApp.getInstance().defineHome()
    YoModel.locationManager.requestInfo(HOME_ID).start()
    awaitMain { LocationInfoCollection.getOrNull(HOME_ID) != null }
    return server
}

const val HOME_ID = "gn:2643743"

fun appWidgetManager(): AppWidgetManager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())

/**
 * Options as a launcher reports them for one size (dp).
 */
fun sizeOptions(width: Int, height: Int): Bundle = WidgetSizes.of(width, height).options.apply {
    // OPTION_APPWIDGET_SIZES holds the one size as a float SizeF, added to the options WidgetSizes
    // builds.
    putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(width.toFloat(), height.toFloat())))
}
