/*
 * Tests the home screen with a test landscape registered under the default id. The screen must
 * load that landscape through its phases, size its view to the window, and pause, resume and
 * dispose it with the activity. A second test checks the banner controller's provider choice and
 * its pause, stub and resume behaviour.
 */
package home

import ads.StandInAdvertising
import app.MainScreenFixture
import app.ad.banner.WindowBannerController
import landscape.LandscapeRegistry
import landscape.LandscapeView
import landscape.RecordingPart
import landscape.TestLandscape
import landscape.putInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.YoAdvertisingAccess

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val landscapeId = YoModel.landscapeManager.defaultLandscapeId

    /**
     * Removes the test landscape from the default id and puts back Village's registrations, so
     * later tests see the registry as before.
     */
    @After
    fun tearDown() {
        LandscapeRegistry.unregister(landscapeId)
        app.landscape.pond.Village.registerIn(LandscapeRegistry)
    }

    @Test
    fun showsTheModelsLandscapeInTheViewportSizedAndPlayedWithTheWindow() {
        val log = ArrayList<String>()
        // Replacing the default id's factory makes the screen load a TestLandscape whose single
        // part logs its phases.
        LandscapeRegistry.register(landscapeId) { TestLandscape(listOf(RecordingPart("ground", log))) }
        putInfo(landscapeId, "Meadow")
        val f = MainScreenFixture(400, 700)
        val host = f.screen.getLandscapeHost()
        val view = host.getView().children.filterIsInstance<LandscapeView>().single()
        assertEquals(listOf("init ground", "attach ground", "start ground"), log)
        assertEquals("Meadow", host.getInfo().manifest.name)
        // The view takes the full width but not all the height: 672 of 700 here, and 392 of 400
        // after the window turns.
        assertEquals(listOf(400f, 672f), listOf(view.getWidth(), view.getHeight()))

        f.resize(700, 400)
        assertEquals(listOf(700f, 392f), listOf(view.getWidth(), view.getHeight()))
        f.controller.pause()
        // Pausing the activity stops the landscape's play, and resuming starts it again.
        assertFalse(view.landscape.isPlay())
        f.controller.resume()
        assertTrue(view.landscape.isPlay())
        f.close()
        // Closing the fixture disposes the landscape.
        assertTrue(view.landscape.isDisposed)
    }

    @Test
    fun theBannerBindsToTheWindowAndPausesAndResumesWithIt() {
        (YoAdvertisingAccess.primaryAdvertising as StandInAdvertising).setFillForTest("banner_medium")
        val f = MainScreenFixture()
        val banner = f.activity.homeScreen.getBannerController() as WindowBannerController
        // The first provider has no ad; the second one gives the banner.
        assertEquals("banner_medium", banner.currentAdProvider.id)
        assertFalse(banner.isPaused)

        f.controller.pause()
        assertTrue(banner.isPaused)
        // While paused, the stub is shown in place of the banner.
        assertTrue(banner.isStubShown)
        // Resumed with its banner loaded, the banner shows in place of the stub.
        f.controller.resume()
        assertFalse(banner.isPaused)
        assertFalse(banner.isStubShown)
        f.close()
    }
}
