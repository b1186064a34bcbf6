package app.phone

import app.MainScreenFixture
import c7.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Circle

@RunWith(RobolectricTestRunner::class)
class WeatherAlertButtonTest {
    private fun report(severity: String) = """{"area": {"name": "London"}, "provider": {"id": "p", "name": "Provider"}, "alerts": [
        {"id": "a1", "title": "Wind", "severity": "$severity", "icon": "wind", "onset": "2024-05-01T10:00:00Z",
         "ends": "2024-05-03T00:00:00Z", "expires": "2024-05-03T00:00:00Z"}]}"""

    @Test
    fun showsTheHighestUnreadSeverityAndOpensTheAlert() {
        val f = MainScreenFixture(700, 400)
        val button = f.screen.getSideBar().children.filterIsInstance<WeatherAlertButton>().single()
        assertEquals("unknown", button.severity)
        val weather = """{"updateTime": {"value": "${TimeUtils.formatTime(TimeUtils.now())}"}, "temperature": {"value": 10}}"""
        f.putCurrentWeather(weather, report("severe"))
        assertTrue(button.isVisible)
        assertEquals("severe", button.severity)
        // Severe: a red dot in the corner; extreme: the whole background red.
        assertTrue(button.children.filterIsInstance<Circle>().any { it.isVisible && it.color == 0xaf1900 })
        f.putCurrentWeather(weather, report("extreme"))
        assertEquals("extreme", button.severity)
        assertEquals(0xaf1900, button.getSkin().content.color)

        var opened: Any? = null
        f.screen.getApp().getNavigator().onOpenWeatherAlert.add(EventListener<Any?> { opened = it })
        button.onLandscapeButtonAction()
        f.frames(1)
        assertEquals(MainScreenFixture.LONDON, (opened as Pair<*, *>).first)
        f.close()
    }
}
