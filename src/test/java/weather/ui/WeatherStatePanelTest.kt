/*
 * Checks the weather state strip of the main screen through its text as connectivity, downloads
 * and weather age change. One test builds the screen with no active network and turns it back on
 * by dispatching NetworkMonitor's change event. It taps the strip's reload button and then the
 * strip itself, and it rewrites the server's weather file between the two retries. Finally it puts
 * in weather four hours old. Each step first runs frames and then reads the strip's first visible
 * text, so every assertion follows a frame step.
 */
package weather.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.MainScreenFixture
import c7.TimeUtils
import network.NetworkMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2
import org.robolectric.shadows.ShadowLooper
import text.TextField
import ui.Clip
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WeatherStatePanelTest {
    /**
     * Robolectric's shadow of the application's ConnectivityManager is looked up on each access,
     * so it always acts on the current test's application.
     */
    private val connectivity get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    /**
     * Reads the panel's text as a user sees it: the first visible, non-empty TextField in
     * depth-first child order. It gives "" when the panel or every text in it is hidden.
     */
    private fun label(panel: WeatherStatePanel): String {
        // Returns null for a hidden subtree, so a hidden container's texts are never read even
        // when they are set.
        fun first(dob: DisplayObject): String? = when {
            !dob.isVisible -> null
            dob is TextField -> dob.text.takeIf { it.isNotEmpty() }
            dob is DisplayObjectContainer -> dob.children.firstNotNullOfOrNull { first(it) }
            else -> null
        }
        return if (panel.isVisible) first(panel) ?: "" else ""
    }

    @Test
    fun reportsTheWeatherStateAndRetries() {
        // The active network is cleared in beforeScreen, before the screen is built, so the first
        // state the panel computes is the offline one.
        val f = MainScreenFixture(weather = false, beforeScreen = { connectivity.setActiveNetworkInfo(null) })
        val panel = f.screen.getStatusPanel().panel
        f.frames(5)
        assertEquals("No connection", label(panel))

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Changing the shadow's network alone does not notify the program, so the test dispatches
        // the monitor's change event itself.
        NetworkMonitor.getOnChange().dispatch(Unit)
        f.frames(2)
        assertEquals("No weather", label(panel))

        // A reload that the user asks for shows its progress, then its error with a reload button.
        val reload = (panel.getContent()!!.children[0] as DisplayObjectContainer).children.filterIsInstance<Clip>()[1]
        // Taps the centre of the reload clip in stage coordinates. The clip is the second Clip in
        // the strip's first container. A DOWN then UP at the same point makes a tap.
        val p = reload.localToGlobal(Point2(reload.width / 2, reload.height / 2))
        f.stage.dispatchRsEvent(InputEvent(InputEvent.DOWN, p.x, p.y), 0)
        f.stage.dispatchRsEvent(InputEvent(InputEvent.UP, p.x, p.y), 0)
        // The reload starts on the next turn of the model's thread, before its download ends.
        var turns = 0
        // Runs one main-looper task at a time, at most 20, and stops as soon as the progress text
        // shows. Draining the looper all at once could let the download finish and hide this
        // state.
        while (label(panel) != "Updating weather..." && turns++ < 20) ShadowLooper.runMainLooperOneTask()
        assertEquals("Updating weather...", label(panel))
        f.awaitWeather()
        f.frames(2)
        assertEquals("Network error", label(panel))
        assertTrue(reload.isVisible)

        val now = TimeUtils.formatTime(TimeUtils.now())
        // The home location's current weather file is rewritten, dated now, so the retry that
        // follows succeeds.
        File(f.server.folder, "weather/2643743_current.json").writeText(
            """{"weather": {"updateTime": {"value": "$now"}, "provider": {"id": "stand-in"}, "temperature": {"value": 9}}}""")
        // A tap on the strip, off its reload button, retries too.
        f.tap((panel.getContent()!!.children[0] as DisplayObjectContainer).children[0])
        f.awaitWeather()
        f.frames(2)
        assertTrue(label(panel).startsWith("Updated"))
        assertFalse(reload.isVisible)

        // The update time is four hours old. The 40 frames give the model time to judge it out of
        // date.
        val old = TimeUtils.formatTime(TimeUtils.now() - 4 * TimeUtils.HOUR_MILLISECONDS)
        f.putCurrentWeather("""{"updateTime": {"value": "$old"}, "temperature": {"value": 9}}""")
        f.frames(40)
        assertEquals("Weather expired", label(panel))
        f.close()
    }
}
