/*
 * Robolectric tests of how placed widgets are drawn and redrawn. Each widget is created by the
 * shadow AppWidgetManager with a provider class and given a size through its options. The test
 * then waits on the main looper until its controller shows the current weather. The controller is
 * looked up through the host's widget manager by the last created id, so the helpers always act on
 * the newest widget. The checks read the RemoteViews the launcher holds: texts, icons and sizes,
 * redraw counts after unit, weather and night-mode changes, and a reload once the server's data
 * expires. tearDown deletes every widget and puts the unit system back to metric.
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import server.LoopbackServer
import units.Formatter
import widgethost.NanoWidgetProvider
import widgethost.WidgetProvider
import yo.app.R
import yo.host.HostApp
import yo.lib.mp.model.awaitMain
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WidgetControllerTest {
    private lateinit var server: LoopbackServer
    private val launcher get() = shadowOf(appWidgetManager())
    /**
     * Every widget a test placed, so tearDown can delete them all; the last one is what
     * controller() finds.
     */
    private val widgetIds = ArrayList<Int>()

    @Before
    fun setUp() {
        server = startHomeServer()
    }

    @After
    fun tearDown() {
        widgetIds.forEach { HostApp.getInstance().getWidgetManager().deleteWidget(it) }
        // The unit system is shared state; a test that switches it to us must not leave it for the
        // next test.
        Formatter.setUnitSystem("metric")
        server.stop()
    }

    /**
     * A widget placed by the launcher at the size (dp), once it shows its weather.
     */
    private fun place(provider: Class<out WidgetProvider>, width: Int, height: Int): View {
        val id = launcher.createWidget(provider, R.layout.mini_widget_layout)
        widgetIds.add(id)
        // The size reaches the provider through the widget's options, and the layout and text-size
        // checks depend on it.
        appWidgetManager().updateAppWidgetOptions(id, sizeOptions(width, height))
        // The forecast may come before the current weather, or after it: wait until both
        // loads (the cache's, then the server's) have ended and the current weather shows.
        awaitMain {
            // "?" counts as not drawn yet, and null means the layout has no temperature view. A
            // missing weather task counts as done, since ?. gives null and null != false holds.
            text(launcher.getViewFor(id), R.id.temperature).let { it != null && it != "?" } &&
                controller().getModel().getWeather().weather.source == "current" &&
                controller().getModel().getLocation().weather.let {
                    it.weatherCacheLoadWatcher.isFinished && it.getWeatherTask()?.isFinished != false
                }
        }
        // Runs any redraw still posted after the condition turned true, so the view returned is
        // the settled one.
        ShadowLooper.idleMainLooper()
        return launcher.getViewFor(id)
    }

    private fun text(view: View, id: Int): String? = view.findViewById<TextView>(id)?.text?.toString()

    /**
     * Throws a NullPointerException if no widget was placed or the host has no controller for the
     * last id.
     */
    private fun controller(): WidgetController = HostApp.getInstance().getWidgetManager().findWidgetController(widgetIds.last())!!

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawsTheMiniAndNanoWidgetsForTheirSizes() {
        val mini = place(WidgetProvider::class.java, 110, 40)
        // The server's current temperature, 14.5 °C, is shown rounded to 15°.
        assertEquals("15°", text(mini, R.id.temperature))
        assertEquals(R.drawable.wi_partly_cloudy, shadowOf(mini.findViewById<ImageView>(R.id.weather_icon).drawable).createdFromResId)

        // A nano widget 68 dp high or more takes the tall layout, with the larger icon.
        val tall = place(NanoWidgetProvider::class.java, 70, 70)
        // The width is in pixels: 28 dp times the density, for example 28 px at density 1.
        assertEquals(28f * tall.resources.displayMetrics.density, tall.findViewById<View>(R.id.weather_icon).layoutParams.width.toFloat())
        val narrow = place(NanoWidgetProvider::class.java, 30, 40)
        val temperature = narrow.findViewById<TextView>(R.id.temperature)
        // The small 30 x 40 nano widget's temperature text must come out under 40 dp once pixels
        // are divided back by the density.
        assertTrue(temperature.textSize / narrow.resources.displayMetrics.density < 40f)
    }

    @Test
    fun theDeviceThemeWrapsTheViewsInTheEmptyLayout() {
        // Set before the widget is created, so its first drawing already uses the device theme.
        HostApp.getInstance().getWidgetModel().getWidgetInfos().theme = WidgetPreferences.Theme.THEME_DEVICE
        val id = launcher.createWidget(WidgetProvider::class.java, R.layout.mini_widget_layout)
        widgetIds.add(id)
        appWidgetManager().updateAppWidgetOptions(id, sizeOptions(110, 40))
        awaitMain { launcher.getViewFor(id).id == R.id.empty_layout_root }
        assertNotNull(launcher.getViewFor(id).findViewById<View>(R.id.widget_background))
    }

    @Test
    fun redrawsOnWeatherSettingsAndThemeChanges() {
        val view = place(WidgetProvider::class.java, 110, 40)
        var redraws = 0
        // Counts only redraws from here on, after place() has settled.
        controller().onChange.add { _: Any? -> redraws++ }

        Formatter.setUnitSystem("us")
        // 14.5 °C is 58.1 °F, shown as 58°, and it is drawn without idling the looper.
        assertEquals("58°", text(launcher.getViewFor(widgetIds.last()), R.id.temperature))
        controller().getModel().getWeather().invalidateAll()
        ShadowLooper.idleMainLooper()
        val night = Configuration(view.resources.configuration).apply { uiMode = Configuration.UI_MODE_NIGHT_YES }
        HostApp.getInstance().onConfigurationChanged(night)
        // One redraw each for the unit switch, the weather invalidation and night mode.
        assertEquals(3, redraws)
    }

    @Test
    fun reloadsExpiredWeatherOnTheLaunchersUpdate() {
        place(WidgetProvider::class.java, 110, 40)
        val id = widgetIds.last()
        // Changes the server's current temperature on disk, so a reload shows a value the cache
        // cannot have.
        File(server.folder, "weather/2643743_current.json").apply { writeText(readText().replace("14.5", "21")) }
        // The server's max-age (30 min) passes, then the launcher asks for an update.
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES)
        val app = RuntimeEnvironment.getApplication()
        // The update broadcast is sent to the provider for this one id, as a launcher sends it.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        awaitMain { text(launcher.getViewFor(id), R.id.temperature) == "21°" }
    }
}
