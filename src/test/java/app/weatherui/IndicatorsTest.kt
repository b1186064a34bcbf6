/*
 * Checks the texts of the main screen's temperature and time indicators. The helper texts flattens
 * a display tree into the strings of its text fields. The temperature is read before and after a
 * weather record is put in, and its expand mark is checked for pulsing. The clock's text is
 * compared with a string built from the app's own moment model.
 */
package app.weatherui

import app.MainScreenFixture
import c7.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import text.TextField
import timeformat.DateFormatter
import timeformat.TimeFormatHolder

@RunWith(RobolectricTestRunner::class)
class IndicatorsTest {
    /**
     * Walks the tree depth first: a TextField gives its text, a container gives its children's
     * texts in child order, and any other object gives nothing. An indicator with a single field
     * therefore yields a one-element list.
     */
    private fun texts(dob: DisplayObject): List<String> = when (dob) {
        is TextField -> listOf(dob.text)
        is DisplayObjectContainer -> dob.children.flatMap { texts(it) }
        else -> emptyList()
    }

    @Test
    fun showTheTemperatureAndTheTime() {
        val f = MainScreenFixture()
        val temperature = f.screen.getWeatherStage().getTemperatureIndicator()
        assertEquals(listOf("15°"), texts(temperature))
        // The update time is now, so the record is current and its -3 replaces the fixture's 15.
        f.putCurrentWeather("""{"updateTime": {"value": "${TimeUtils.formatTime(TimeUtils.now())}"}, "temperature": {"value": -3}}""")
        assertEquals(listOf("-3°"), texts(temperature))
        // The tappable temperature is active: its expand mark pulses.
        assertTrue(temperature.isActive())
        val mark = temperature.children.last()
        val alpha = mark.alpha
        // Three frames of 250 ms move the pulse far enough that the mark's alpha differs from the
        // value read before them.
        f.frames(3, 250)
        assertNotEquals(alpha, mark.alpha)

        val clock = f.screen.getTimeIndicator().getView()
        val moment = f.screen.getApp().getMomentModel().moment
        // The expected text comes from the same formatter, time format and moment that the clock
        // uses. The assertion therefore checks what the clock shows, not a fixed pattern.
        val expected = DateFormatter.formatTime(TimeFormatHolder.getTimeFormat(), moment.getLocalTimeMs(), false, true, false)
        assertEquals(listOf(expected), texts(clock))
        f.close()
    }
}
