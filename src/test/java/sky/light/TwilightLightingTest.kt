package sky.light

import astronomy.SunTimes
import c7.TimeUtils
import landscape.HOUR
import landscape.loadLandscapeInLondon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import town.TownLandscape
import town.WindowLightsPart

@RunWith(RobolectricTestRunner::class)
class TwilightLightingTest {
    @Test
    fun windowLightsRampAroundCivilTwilight() {
        // 1 May 2024 in London (local time is GMT here).
        val (town, model) = loadLandscapeInLondon(TownLandscape.ID)
        val windows = checkNotNull((town.getView().root.findPart("windows") as WindowLightsPart).lighting).sky
        val day = TimeUtils.getDayStart(model.moment.getLocalTimeMs())
        fun levelAt(hours: Float): Int {
            model.moment.setLocalTimeMs(day + (hours * HOUR).toLong())
            model.moment.commit()
            ShadowLooper.idleMainLooper()
            return windows.getLightLevel()
        }

        // By day the air light is held at 0.4 of the full level; deep in the night there is none.
        assertEquals(Math.round(windows.getMaxLevel() * 0.4f), levelAt(12f))
        assertEquals(0, levelAt(1f))
        // At the end of civil twilight it is half way down its ramp.
        val dusk = SunTimes(model.location.info!!.earthPosition, day, 0f, "civilianTwilight").getEndHour()
        assertTrue(dusk in 19.5..20.5)
        val atDusk = levelAt(dusk.toFloat())
        assertTrue(atDusk in 1 until Math.round(windows.getMaxLevel() * 0.4f))
    }
}
