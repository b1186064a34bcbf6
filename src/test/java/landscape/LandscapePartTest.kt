/*
 * Follows one landscape through its lifetime with a ground part and a child house part that both
 * record. The test checks the phase order on setup and the first full delta. It then puts in a
 * weather record and reads the wind, and counts ticks over rendered frames. Moving the moment
 * gives light and season deltas, and clearing the context's landscape detaches the parts in
 * reverse.
 */
package landscape

import c7.TimeUtils
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.GlTestStage
import wind.WindModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.setClock
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord

@RunWith(RobolectricTestRunner::class)
class LandscapePartTest {
    @Test
    fun partsAttachHearChangesAndTicksThenDetachInOrder() {
        setClock()
        val gl = GlTestStage()
        // 1 May 2024, noon in London.
        val model = londonMoment()
        // Idling runs the main looper's pending work from creating the model before the context is
        // built on it.
        ShadowLooper.idleMainLooper()
        val context = landscapeContext(gl, model)
        val log = ArrayList<String>()
        val ground = RecordingPart("ground", log)
        val house = RecordingPart("house", log)
        ground.add(house)
        val landscape = TestLandscape(listOf(ground))
        landscape.setup(context, LandscapeInfo("l"))
        landscape.createInitTask().start()
        context.landscape = landscape
        // Every phase runs parent first: ground, then house, for init, attach and start in turn.
        assertEquals(listOf("init ground", "init house", "attach ground", "attach house", "start ground", "start house"), log)
        // The first delta the house hears has all set.
        assertTrue(house.deltas.single().all)
        assertTrue(house.isPartVisible)
        assertEquals("spring", context.day.seasonId)

        // Weather, with its wind, which the wind model blows in gusts.
        val record = CurrentWeatherRecord("gn:2643743", "current", "default")
        record.readWeatherJson(JsonUtil.parseObject(
            """{"updateTime": {"value": "${TimeUtils.formatTime(TimeUtils.now())}"}, "wind": {"speed": {"value": 8}}}"""
        ) as JsonObject)
        // The record's update time is now, so it counts as current; the idle then delivers it, and
        // the house hears another delta with all set.
        WeatherManager.cache.putRecord(WeatherRequest("gn:2643743", "current", null), record, false, true)
        ShadowLooper.idleMainLooper()
        assertTrue(house.deltas.last().all)
        assertEquals(8f, context.windSpeed())
        val wind = WindModel()
        wind.attach(context)
        wind.setPlay(true)

        // Ticks: frames of the stage tick the landscape.
        val speeds = HashSet<Float>()
        // Five rounds of a 500 ms idle plus a frame make 2.5 s. Ticks add up milliseconds, so at
        // least 2000 are expected, and the gusts must vary the speed between 6 and 10 around the
        // record's 8.
        repeat(5) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            gl.renderer.onDrawFrame(null)
            speeds.add(wind.speed)
        }
        assertTrue(house.ticks >= 2000)
        assertTrue(speeds.size > 1 && speeds.all { it in 6f..10f })

        // Time: the evening.
        model.moment.setLocalTimeMs(model.moment.getLocalTimeMs() + 9 * HOUR)
        // Noon plus nine hours is 21:00; the delta reports time and light but no season change.
        model.moment.commit()
        ShadowLooper.idleMainLooper()
        assertTrue(house.deltas.last().timeChanged && house.deltas.last().light && !house.deltas.last().seasonChanged)

        // Season: December.
        model.moment.setLocalTimeMs(model.moment.getLocalTimeMs() + 220 * 24 * HOUR)
        // 220 more days reach December, so the season becomes winter.
        model.moment.commit()
        ShadowLooper.idleMainLooper()
        assertTrue(ground.deltas.last().seasonChanged)
        assertEquals("winter", context.day.seasonId)

        log.clear()
        // Clearing the landscape stops the parts child first, then detaches them child first, and
        // disposes the landscape.
        context.landscape = null
        assertEquals(listOf("stop house", "stop ground", "detach house", "detach ground"), log)
        assertTrue(landscape.isDisposed)
        wind.dispose()
        model.dispose()
    }
}
