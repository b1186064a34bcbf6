package app.timebar

import app.MainScreenFixture
import app.ui.common.TimeTicker
import c7.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsKeyEvent
import ui.Clip
import yo.lib.mp.model.setClock
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TimeBarTest {
    @Test
    fun scrubsByTapDragAndArrowKeys() {
        val f = MainScreenFixture()
        val bar = f.screen.getBottomBox().timeBar
        val moment = bar.moment
        val p = bar.localToGlobal(Point2(bar.width * 0.6f, bar.height / 2))
        f.tapAt(p.x, p.y)
        assertFalse(moment.isLive())
        assertEquals(bar.timeForX(bar.width * 0.6f).toDouble(), moment.getLocalTimeMs().toDouble(), 60_000.0)

        val before = moment.getLocalTimeMs()
        f.stage.dispatchRsEvent(InputEvent(InputEvent.DOWN, p.x, p.y), 0)
        f.stage.dispatchRsEvent(InputEvent(InputEvent.MOVE, p.x + 50, p.y), 0)
        f.stage.dispatchRsEvent(InputEvent(InputEvent.UP, p.x + 50, p.y), 0)
        assertTrue(moment.getLocalTimeMs() > before + TimeUtils.HOUR_MILLISECONDS)

        val focus = f.stage.uiManager.getFocusManager()
        focus.setFocus(bar)
        val dragged = moment.getLocalTimeMs()
        f.stage.dispatchEvent(RsKeyEvent(22, 0), 0)
        assertEquals(dragged + 30 * TimeUtils.MINUTE_MILLISECONDS, moment.getLocalTimeMs())
        f.stage.dispatchEvent(RsKeyEvent(21, 0, 1), 0)
        assertEquals(dragged - 30 * TimeUtils.MINUTE_MILLISECONDS, moment.getLocalTimeMs())
        // At the live edge a fresh press hands the focus back.
        moment.goLive()
        moment.commit()
        f.stage.dispatchEvent(RsKeyEvent(21, 0), 0)
        assertFalse(bar.isFocused())
        f.close()
    }

    @Test
    fun locksPastTheFreeForecastDays() {
        val f = MainScreenFixture()
        val bar = f.screen.getBottomBox().timeBar
        bar.moment.setLocalTimeMs(TimeUtils.getLocalNow(bar.moment.getTimeZone()) + TimeUtils.DAY_MILLISECONDS)
        bar.moment.commit()
        f.frames(2)
        val lock = bar.children.filterIsInstance<Clip>().single()
        assertTrue(lock.isVisible)
        assertEquals("Weather forecast is limited", lock.getLabel().text)
        f.close()
    }

    @Test
    fun tickerTicksJustAfterEachMinute() {
        setClock(1_714_564_800_000L)
        val ticker = TimeTicker()
        var ticks = 0
        ticker.tickEvent.add(EventListener<Any?> { ticks++ })
        ticker.start()
        ShadowLooper.idleMainLooper(60_499, TimeUnit.MILLISECONDS)
        assertEquals(0, ticks)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(1, ticks)
        ShadowLooper.idleMainLooper(60_000, TimeUnit.MILLISECONDS)
        assertEquals(2, ticks)
        ticker.stop()
        ShadowLooper.idleMainLooper(120_000, TimeUnit.MILLISECONDS)
        assertEquals(2, ticks)
    }
}
