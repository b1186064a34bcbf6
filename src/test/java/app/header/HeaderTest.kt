package app.header

import app.MainScreenFixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.EventListener
import text.TextField
import ui.Clip

@RunWith(RobolectricTestRunner::class)
class HeaderTest {
    @Test
    fun showsTheLocationAndATapOpensTheSearch() {
        val f = MainScreenFixture()
        val button = f.screen.getHeader().getLocationButton()!!
        val texts = button.children.filterIsInstance<TextField>().filter { it.isVisible }.map { it.text }
        assertEquals(listOf("London", "England, United Kingdom"), texts)
        var searches = 0
        f.screen.getApp().getNavigator().onOpenLocationSearch.add(EventListener<Any?> { searches++ })
        f.tap(button)
        assertEquals(1, searches)
        f.close()
    }

    @Test
    fun moreButtonPulsesUntilItOpensTheMenu() {
        val f = MainScreenFixture()
        val more = f.screen.getHeader().moreButton
        assertTrue(more.getCurrentSkin().isRunning())
        var opened = 0
        f.screen.getMenu().onOpen.add(EventListener<Any?> { opened++ })
        f.tap(more)
        assertEquals(1, opened)
        assertFalse(more.getCurrentSkin().isRunning())
        f.close()
    }

    @Test
    fun backButtonGoesBack() {
        val f = MainScreenFixture()
        val back = BackButton(f.screen)
        f.screen.getHeader().addChild(back)
        f.frames(1)
        var backs = 0
        f.screen.getController().onBack.add(EventListener<Any?> { backs++ })
        f.tap(back)
        assertEquals(1, backs)
        f.close()
    }

    @Test
    fun tooltipIsDismissedByATouchElsewhereAndClosedByTheButton() {
        val f = MainScreenFixture(700, 400)
        val button = Clip().apply {
            name = "RsButton"
            x = 300f
            y = 200f
        }
        f.screen.getHud().addChild(button)
        f.frames(1)
        val actions = ArrayList<Int>()
        var clicks = 0
        val first = ButtonTooltipController(button) { clicks++ }
        first.actions.add(EventListener { e: ButtonTooltipController.ActionEvent -> actions.add(e.action) })
        first.setText("Tap here")
        first.show()
        f.frames(1)
        val tip = f.screen.children.last()
        assertTrue(tip.isVisible)
        f.tapAt(650f, 350f)
        assertEquals(listOf(1), actions)
        assertTrue(tip.isDisposed)

        val second = ButtonTooltipController(button) { clicks++ }
        second.actions.add(EventListener { e: ButtonTooltipController.ActionEvent -> actions.add(e.action) })
        second.setText("Tap here")
        second.show()
        f.tap(button)
        assertEquals(listOf(1, 2), actions)
        assertEquals(1, clicks)
        f.close()
    }
}
