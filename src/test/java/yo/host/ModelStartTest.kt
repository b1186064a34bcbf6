/*
 * Runs the model's jobs through MainActivity under Robolectric, with a local server that may be
 * stopped or missing. start() builds the activity and gives its renderer a 400x700 surface. With
 * again = true it first sets YoModel up again over the same files folder, so it acts as a new
 * process. frames() advances the main looper 100 ms and draws once per step. The tests cover: a
 * restart served from cache with no server, a first start with no server, switching to a new home,
 * the landscape of the day across midnight and a restart, the store screenshots menu item, and the
 * weather provider text.
 */
package yo.host

import android.widget.ListView
import app.MainScreenFixture
import c7.TimeUtils
import i18n.Localization
import landscape.LandscapeRegistry
import landscape.TestLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import p5.AppFlags
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcherEvent
import text.TextField
import ui.WeatherProviderText
import units.Formatter
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.awaitMain
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.setClock
import yo.lib.mp.model.startServer
import yo.lib.mp.model.stopServer
import java.io.File
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * The model's jobs as the program runs them from MainActivity: locations over a restart and a
 * new home, the landscape of the day, the store shots and the provider text.
 */
@RunWith(RobolectricTestRunner::class)
class ModelStartTest {
    /**
     * Read through the current application each time, so it always names that test's files folder.
     */
    private val filesDir get() = RuntimeEnvironment.getApplication().filesDir

    private fun frames(activity: MainActivity, count: Int) = repeat(count) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        activity.renderer.onDrawFrame(null)
    }

    /**
     * MainActivity as the program starts it, with its GL surface; [again]: a new process over the
     * same data folder.
     */
    private fun start(again: Boolean): ActivityController<MainActivity> {
        // YoModel.setup is called again over the same data folder, so the model reads back what an
        // earlier run saved instead of starting empty.
        if (again) YoModel.setup(filesDir.path)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().renderer.onSurfaceCreated(null, null)
        controller.get().renderer.onSurfaceChanged(null, 400, 700)
        // Ten frames (one simulated second) let the first start steps run before the test inspects
        // the activity.
        frames(controller.get(), 10)
        return controller
    }

    /**
     * The location button's visible TextFields in child order: the place name, then its region and
     * country.
     */
    private fun header(activity: MainActivity): List<String> =
        activity.homeScreen.getScreen()!!.getHeader().getLocationButton()!!.children.filterIsInstance<TextField>().filter { it.isVisible }.map { it.text }

    @Test
    fun aRestartWithoutTheServerShowsTheHomeItsNameAndCachedWeather() {
        // One normal start with a running server fills the data folder and caches the weather.
        // Closing the fixture then stops that server.
        val f = MainScreenFixture()
        val url = f.server.url
        f.close()
        // Nothing answers at the server's address any more.
        YoServer.serverUrl = url
        val controller = start(again = true)
        val activity = controller.get()
        val location = activity.homeScreen.getModel().getMomentModel().location
        // Waits until the weather task has finished, or until there is none; the `!= false` is
        // true for both.
        awaitMain { location.weather.getWeatherTask()?.isFinished != false }
        frames(activity, 3)
        assertEquals(listOf("London", "England, United Kingdom"), header(activity))
        assertEquals(14.5f, location.weather.current.weather.temperature.value, 0f)

        // A place whose info can't be had is reported; the home stays shown.
        location.select("gn:999")
        // Fifty frames with short real sleeps give the failing info download time to complete off
        // the main thread.
        repeat(50) { frames(activity, 1); Thread.sleep(10) }
        assertEquals(listOf("London", "England, United Kingdom"), header(activity))
        controller.pause().stop().destroy()
        YoServer.serverUrl = null
    }

    @Test
    fun aFirstStartWithoutTheServerWaitsForTheHomesInfoWithoutACrash() {
        // A server started and stopped at once gives an address that answers nothing, on a first
        // start with no cached data.
        val server = startServer(emptyMap())
        stopServer(server)
        YoServer.serverUrl = server.url
        val controller = start(again = false)
        val location = controller.get().homeScreen.getModel().getMomentModel().location
        awaitMain { location.weather.getWeatherTask()?.isFinished != false }
        frames(controller.get(), 3)
        // With no home info the main screen is never built, and the test passes as long as nothing
        // crashed on the way.
        assertNull(controller.get().homeScreen.getScreen())
        controller.pause().stop().destroy()
        YoServer.serverUrl = null
    }

    @Test
    fun aNewHomePlaceIsFollowedByTheHeaderTheMomentsTimeZoneAndTheWeather() {
        val f = MainScreenFixture()
        val now = TimeUtils.formatTime(TimeUtils.now())
        File(f.server.folder, "weather/2988507_locationInfo.json").writeText("""{"locationInfo": {"id": "gn:2988507", "name": "Paris",
            "region": "Ile-de-France", "country": "France", "latitude": 48.85, "longitude": 2.35, "timeZone": 2}}""")
        File(f.server.folder, "weather/2988507_current.json").writeText("""{"weather": {"updateTime": {"value": "$now"},
            "provider": {"id": "stand-in"}, "temperature": {"value": 21}}}""")
        val model = f.activity.homeScreen.getModel().getMomentModel()
        val deltas = ArrayList<LocationDelta>()
        // Collects each location change delta, so the test can later see whether the home was
        // switched.
        model.location.onChange.add { e: Event -> deltas.add((e as EventDispatcherEvent).data as LocationDelta) }
        // The place is found, as a search finds it, and made the home.
        val search = LocationInfoDownloadTask("gn:2988507")
        search.start()
        awaitMain { search.isFinished }
        // The home id is set without the "gn:" prefix that the info task uses.
        YoModel.locationManager.fixedHomeId = "2988507"
        f.awaitWeather()
        f.frames(3)
        assertEquals(listOf("Paris", "Ile-de-France, France"), header(f.activity))
        // The moment's time zone follows the new place's info, whose timeZone is 2.
        assertEquals(2f, model.moment.timeZone, 0f)
        assertEquals(21f, model.location.weather.current.weather.temperature.value, 0f)
        assertTrue(deltas.any { it.home && it.switched })
        f.close()
    }

    @Test
    fun theLandscapeOfTheDaySwitchesAfterMidnightKeepsItsHistoryAndIsTheSameAfterARestart() {
        val timeZone = TimeZone.getDefault()
        // The default zone is UTC for this test and is restored in finally, since the idle below
        // crosses midnight.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        setClock() // 2024-05-01 12:00
        val server = startServer(mapOf(
            "weather/2643743_locationInfo.json" to """{"locationInfo": {"id": "gn:2643743", "name": "London", "timeZone": 0}}""",
            "landscape/l/random" to """{"id": "3000"}""",
            "landscape/l/3000/landscape.ywlj" to """{"name": "Harbour"}""",
        ))
        val village = YoModel.landscapeManager.defaultLandscapeId
        val harbour = "http://landscape.example.org/l/3000"
        // The harbour landscape id is registered to a TestLandscape, so switching to it loads
        // nothing from the network.
        LandscapeRegistry.register(harbour) { TestLandscape(emptyList()) }
        try {
            val first = start(again = false)
            val random = YoModel.landscapeManager.randomController
            // Waits until the random controller has chosen the served landscape id "3000", mapped
            // to the harbour url, as the next landscape.
            awaitMain { random.nextId == harbour }
            // Twelve simulated hours take the clock from noon past midnight, which makes the next
            // landscape the current one.
            ShadowLooper.idleMainLooper(12, TimeUnit.HOURS)
            assertEquals(harbour, random.currentId)
            // The landscape shown before, the village default, is kept in the history.
            assertEquals(listOf(village), random.historyList)
            first.pause().stop().destroy()

            val again = start(again = true)
            // After the restart the harbour is the default landscape, read back from the saved
            // data rather than chosen again.
            assertEquals(harbour, YoModel.landscapeManager.defaultLandscapeId)
            assertEquals(listOf(village), YoModel.landscapeManager.randomController.historyList)
            again.pause().stop().destroy()
        } finally {
            LandscapeRegistry.unregister(harbour)
            TimeZone.setDefault(timeZone)
            stopServer(server)
        }
    }

    @Test
    fun theStoreShotsItemWritesOnePicturePerShotInItsLocale() {
        val units = Formatter.getUnitSystem().id
        // The screenshot flag, the locale and the unit system are all changed by this test, so
        // finally restores each of them.
        AppFlags.screenshot = true
        try {
            val f = MainScreenFixture()
            f.tap(f.screen.getHeader().moreButton)
            // Robolectric records the popup that the more button opened, and its list view gets
            // the item click.
            val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.overflow_menu_list)
            val item = f.activity.overflowMenu.viewModel.items.indexOfFirst { it.id == "store_shots" }
            // The store_shots entry's position in the view model is used as its row in the list.
            list.performItemClick(list.adapter.getView(item, null, list), item, item.toLong())
            val shots = File(filesDir, "screenshots")
            // Draws one frame on each poll until the screenshots folder has at least one file.
            awaitMain {
                f.frames(1)
                shots.list()?.isNotEmpty() == true
            }
            // The one shot of the locales (Russian, shot 9: Moscow) in its locale.
            assertEquals(listOf("ru_9.png"), shots.list()!!.toList())
            assertEquals("ru", Localization.locale)
            assertEquals(listOf("\u041c\u043e\u0441\u043a\u0432\u0430"), header(f.activity))
            f.close()
        } finally {
            AppFlags.screenshot = false
            Localization.setLocale("en")
            Formatter.setUnitSystem(units)
        }
    }

    @Test
    fun theProviderTextNamesTheStationAndTheForecastProvider() {
        val f = MainScreenFixture()
        File(f.server.folder, "weather/2643743_current.json").writeText("""{"weather": {"updateTime": {"value": "${TimeUtils.formatTime(TimeUtils.now())}"},
            "provider": {"id": "stand-in", "name": "Stand-in provider"}, "temperature": {"value": 14.5},
            "station": {"id": "metar:EGLL", "name": "Heathrow"}}}""")
        // The weather is reloaded after the file is rewritten, so the station and provider name
        // are part of the current weather.
        f.activity.homeScreen.controller.updateWeather()
        f.awaitWeather()
        val info = f.activity.homeScreen.getModel().getMomentModel().location.requireInfo()
        // The station name with its id after the colon, then the provider name, joined by " / ".
        assertEquals("Heathrow (EGLL) / Stand-in provider", WeatherProviderText(info).describeAll().toString())
        f.close()
    }
}
