package app.tutorial

import app.MainScreenFixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Point2
import yo.lib.mp.model.options.GeneralOptions

@RunWith(RobolectricTestRunner::class)
class TutorialInspectorTouchControllerTest {
    @Test
    fun controlsWaitUntilTheTemperatureIsTapped() {
        val f = MainScreenFixture(tutorialComplete = false)
        val screen = f.screen
        assertFalse(screen.getHeader().isEnabled)
        assertFalse(screen.getBottomBox().isEnabled)
        // The finger points at the temperature's left edge, just below it.
        val finger = f.stage.children.first { it.name == "finger" }
        val indicator = screen.getWeatherStage().getTemperatureIndicator()
        val target = indicator.requireParent().localToGlobal(Point2(indicator.x, indicator.y + indicator.height))
        assertTrue(finger.isVisible)
        assertEquals(target.x, finger.x, 0.5f)
        assertEquals(target.y, finger.y, 2f)

        f.tap(screen.getWeatherStage().getTemperaturePanel().getTitleView())
        assertTrue(screen.getWeatherStage().getInspectorFolder().isOpen())
        assertTrue(GeneralOptions.isTutorialComplete())
        assertNull(finger.parent)
        assertTrue(screen.getHeader().isEnabled)
        assertTrue(screen.getBottomBox().isEnabled)
        f.close()
    }
}
