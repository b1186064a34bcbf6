package app.weatherui

import app.MainScreenFixture
import layout.NineSliceImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ui.Clip
import ui.Skin

@RunWith(RobolectricTestRunner::class)
class SkinStylesTest {
    @Test
    fun givesTheControlsTheirStyles() {
        val f = MainScreenFixture()
        val styles = f.stage.uiManager.styles!!
        for (name in listOf("RsButton", "RsButtonTransparent", "action-button", "round-button", "transparent-round-button",
                "message-label", "NanoMonitor", "Header", "HeaderLocationButton", "TimeBar", "TimeIndicator", "WeatherStatePanel",
                "InspectorFolder", "PhoneInspector", "AppLandscapePanel", "RsTooltip", "CopyrightBar")) {
            assertTrue(name, styles.hasStyle(name))
        }
        val screen = f.screen
        assertNotNull(screen.getHeader().backgroundSkin)
        assertNotNull(screen.getHeader().getLocationButton()!!.backgroundSkin)
        assertNotNull(screen.getHeader().moreButton.selectedSkin)
        assertNotNull(screen.getTimeIndicator().getView().backgroundSkin)
        assertNotNull(screen.getStatusPanel().panel.backgroundSkin)
        assertNotNull(screen.getWeatherStage().getInspectorFolder().bodySkin)
        assertTrue(screen.getBottomBox().timeBar.todaySkin.content is NineSliceImage)

        // A derived style runs its base ("RsButton") first, then its own init.
        val button = Clip().apply { name = "action-button" }
        button.initialize()
        assertEquals(4f, button.paddingLeft)
        assertEquals(44f, button.minWidth)
        assertTrue(button.backgroundSkin is Skin)
        f.close()
    }
}
