/*
 * Checks the main screen's header on a MainScreenFixture. The tests cover the location button's
 * visible lines following a pick made in the location picker, the more button's pulsing skin
 * stopping once it opens the menu, an added BackButton firing the controller's onBack, and a
 * ButtonTooltipController closing either on a touch elsewhere or on its own button. Each test
 * builds its own fixture and closes it at its end.
 */
package app.header

import app.MainScreenFixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.widget.ListView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.EventListener
import text.TextField
import ui.Clip
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.awaitMain
import yo.location.ui.mp.search.LocationPickerActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HeaderTest {
    @Test
    fun showsTheLocationAndATapOpensTheSearchWhosePickIsShown() {
        val f = MainScreenFixture()
        val button = f.screen.getHeader().getLocationButton()!!
        // A lambda, so every call reads the button's TextFields again; hidden fields are dropped,
        // so only the lines on screen are compared.
        val texts = { button.children.filterIsInstance<TextField>().filter { it.isVisible }.map { it.text } }
        assertEquals(listOf("London", "England, United Kingdom"), texts())
        // Paris, which the device's geo-location found, is a place the picker offers.
        File(f.server.folder, "weather/2988507_locationInfo.json").writeText("""{"locationInfo": {"id": "gn:2988507", "name": "Paris",
            "region": "Île-de-France", "country": "France", "latitude": 48.85, "longitude": 2.35, "timeZone": 1}}""")
        // The test waits for the info task to finish before the id becomes the geo-location, so
        // the place's info is in the location manager by then.
        val infoTask = YoModel.locationManager.requestInfo("gn:2988507").also { it.start() }
        awaitMain { infoTask.isFinished }
        YoModel.locationManager.geoLocationId = "gn:2988507"

        f.tap(button)
        // Robolectric only records the activity the tap started for a result, so the test takes
        // its intent and builds the picker from it.
        val started = shadowOf(f.activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, started.intent).setup().get()
        val list = picker.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // single() fails if no row, or more than one row, is "Paris".
        val paris = (0 until list.adapter.count).single { list.adapter.getItem(it) == "Paris" }
        list.performItemClick(list.adapter.getView(paris, null, list), paris, paris.toLong())
        // This hands the picker's result code and intent back to the main activity as if the
        // picker had finished, which is the path the pick takes into the header.
        shadowOf(f.activity).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // A few frames let the new location reach the moment model and the header's text before
        // they are read.
        f.frames(3)
        assertEquals("gn:2988507", f.activity.homeScreen.getModel().getMomentModel().location.resolvedId)
        assertEquals(listOf("Paris", "Île-de-France, France"), texts())
        // geoLocationId sits on the shared YoModel.locationManager, so it is cleared here to keep
        // it out of later tests.
        YoModel.locationManager.geoLocationId = null
        f.close()
    }

    @Test
    fun moreButtonPulsesUntilItOpensTheMenu() {
        val f = MainScreenFixture()
        val more = f.screen.getHeader().moreButton
        assertTrue(more.getCurrentSkin().isRunning())
        var opened = 0
        f.screen.getMenu().onOpen.add(EventListener<Any?> { opened++ })
        // One tap must open the menu exactly once and stop the skin that was running before.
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
        // One frame puts the added button on the stage before it is tapped.
        f.frames(1)
        var backs = 0
        f.screen.getController().onBack.add(EventListener<Any?> { backs++ })
        f.tap(back)
        assertEquals(1, backs)
        f.close()
    }

    @Test
    fun tooltipIsDismissedByATouchElsewhereAndClosedByTheButton() {
        // On a 700 by 400 screen the button sits at (300, 200), so the later tap at (650, 350)
        // falls well away from it.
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
        // The tooltip is the last child of the screen after show() and a frame.
        val tip = f.screen.children.last()
        assertTrue(tip.isVisible)
        f.tapAt(650f, 350f)
        // A touch elsewhere reports action 1 and disposes the tip.
        assertEquals(listOf(1), actions)
        assertTrue(tip.isDisposed)

        // A new controller is used because the first one's tip is already disposed.
        val second = ButtonTooltipController(button) { clicks++ }
        second.actions.add(EventListener { e: ButtonTooltipController.ActionEvent -> actions.add(e.action) })
        second.setText("Tap here")
        second.show()
        f.tap(button)
        assertEquals(listOf(1, 2), actions)
        // Tapping the button itself reports action 2 and runs the click callback. clicks counts
        // both controllers' callbacks yet is only 1, so the touch elsewhere never counted as a
        // click.
        assertEquals(1, clicks)
        f.close()
    }
}
