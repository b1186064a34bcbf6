/*
 * Drives the main screen's overflow menu through a fixture under Robolectric and checks several
 * things. It opens from the header's more button and lists its items in order, and item and
 * header-button clicks close it and start activities. In development builds it offers video
 * capture, and it closes on rotation and when the activity closes. The surprise button shows a new
 * landscape each time. Each tap opens a fresh popup, so the test reads the application shadow's
 * latest popup window again after every tap.
 */
package app.overflowmenu

import android.view.View
import android.widget.ListView
import app.MainScreenFixture
import landscape.LandscapeRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import p5.Debug
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.awaitMain

@RunWith(RobolectricTestRunner::class)
class OverflowMenuTest {
    @Test
    fun opensFromTheHeaderRunsItsActionsAndClosesOnRotation() {
        val f = MainScreenFixture()
        val more = f.screen.getHeader().moreButton
        f.tap(more)
        var popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        // The ids come from the menu's view model in display order; the expected list has eleven,
        // so an added, removed or moved item fails here.
        val ids = f.activity.overflowMenu.viewModel.items.map { it.id }
        assertEquals(listOf("location_search", "landscape", "report_weather", "settings", "update_weather", "share", "more", "help", "rate", "wallpaper",
            "buy_unlimited"), ids)
        val list = popup.contentView.findViewById<ListView>(R.id.overflow_menu_list)
        // The adapter's count matches the view model's, so list positions equal view model indexes
        // and one index serves as position and id.
        assertEquals(ids.size, list.adapter.count)
        val settings = ids.indexOf("settings")
        // Clicking with a view made by the adapter runs the item's listener as a tap would.
        list.performItemClick(list.adapter.getView(settings, null, list), settings, settings.toLong())
        assertFalse(popup.isShowing)
        assertEquals(HomeFragment.ACTION_SETTINGS, shadowOf(f.activity).nextStartedActivity.action)

        // A header button closes the menu and acts: the alarm clocks.
        f.tap(more)
        popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        popup.contentView.findViewById<View>(R.id.alarm).performClick()
        assertFalse(popup.isShowing)
        assertEquals(AlarmListActivity::class.java.name, shadowOf(f.activity).nextStartedActivity.component!!.className)

        // In development builds the video capture item runs its task on the main thread.
        Debug.development = true
        f.tap(more)
        Debug.development = false
        val capture = f.activity.overflowMenu.viewModel.items.indexOfFirst { it.id == "video_capture" }
        val items = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.overflow_menu_list)
        items.performItemClick(items.adapter.getView(capture, null, items), capture, capture.toLong())
        // Idling the main looper runs the capture task posted there, so its log line under the
        // "yo" tag exists to check.
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowLog.getLogsForTag("yo").any { it.msg.startsWith("VideoCaptureTask") })

        f.tap(more)
        popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        // A 700 by 400 stage is wider than tall, so the screen turns to landscape orientation and
        // the open menu is dismissed.
        f.resize(700, 400)
        assertFalse(popup.isShowing)

        // An open menu goes with its activity.
        f.tap(f.screen.getSideBar().children.last())
        popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        f.close()
        assertFalse(popup.isShowing)
    }

    @Test
    fun theSurpriseShowsAnotherLandscapeEachTime() {
        val f = MainScreenFixture()
        try {
            // Starts with the landscape shown at launch, then adds one id per surprise: each round
            // waits for the home screen's open-landscape task to finish and lets two frames pass
            // before reading the host.
            val shown = arrayListOf(f.screen.getLandscapeHost().getLandscape()!!.id)
            repeat(4) {
                f.tap(f.screen.getHeader().moreButton)
                shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.surprise).performClick()
                awaitMain { f.activity.homeScreen.getOpenLandscapeTask()!!.isFinished }
                f.frames(2)
                shown.add(f.screen.getLandscapeHost().getLandscape()!!.id)
            }
            // Each a landscape that the program holds (village, town, street, airport, pasture), none the one before.
            assertTrue(LandscapeRegistry.ids.containsAll(shown))
            // zipWithNext pairs neighbours, so [a, b, b] yields (b, b) and fails; only
            // back-to-back repeats are ruled out, and a landscape may come back later.
            assertTrue(shown.zipWithNext().all { (a, b) -> a != b })
        } finally {
            f.close()
            // Cleared in finally so the surprise's selection does not carry into other tests that
            // share YoModel.
            YoModel.landscapeManager.selectedLandscapeId = null
        }
    }
}
