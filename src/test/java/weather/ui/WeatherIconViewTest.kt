/*
 * Checks, under Robolectric, that the title's weather icon follows weather put through the
 * fixture: partly cloudy, then rain with two sprites at one alpha for a 50% chance, then heavy
 * rain, then hidden by fog until an intensity is set again.
 */
package weather.ui

import app.MainScreenFixture
import c7.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.TextureImage
import yo.lib.mp.model.weather.icon.WeatherIcon

@RunWith(RobolectricTestRunner::class)
class WeatherIconViewTest {
    @Test
    fun showsTheSkyAndFadesPrecipitationByItsChance() {
        val f = MainScreenFixture()
        // single() fails unless the title view holds exactly one WeatherIconView, so every later
        // step checks this same icon.
        val icon = f.screen.getWeatherStage().getTemperaturePanel().getTitleView().children.filterIsInstance<WeatherIconView>().single()
        assertEquals(WeatherIcon.PARTLY_CLOUDY, icon.frameIndex)
        // Each update below is stamped with the present time.
        val now = TimeUtils.formatTime(TimeUtils.now())
        f.putCurrentWeather("""{"updateTime": {"value": "$now"}, "sky": {"clouds": {"value": "overcast"}, "precipitation": {"mode": "rain", "probability": 0.5}}}""")
        assertEquals(WeatherIcon.RAIN, icon.frameIndex)
        val sprites = icon.children.filterIsInstance<TextureImage>()
        // The rain over its cloud, at the alpha of a 50% chance.
        assertEquals(2, sprites.size)
        sprites.forEach {
            assertTrue(it.isVisible)
            assertEquals(0.7f, it.alpha, 0.001f)
        }
        // Intensity is set on the view directly, not through a weather update.
        icon.setIntensity("heavy")
        assertEquals(WeatherIcon.RAIN_HEAVY, icon.frameIndex)
        f.putCurrentWeather("""{"updateTime": {"value": "$now"}, "sky": {"clouds": {"value": "fog"}}}""")
        assertFalse(icon.isVisible)
        // The frame shown before the fog shows again.
        icon.setIntensity("heavy")
        assertTrue(icon.isVisible)
        f.close()
    }
}
