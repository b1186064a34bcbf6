/*
 * Checks that the main screen's controls show the background skins of their styles, and that a
 * named style runs its base style first.
 */
package app.weatherui

import app.MainScreenFixture
import layout.NineSliceImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.HitTestable
import ui.Clip
import ui.Skin

@RunWith(RobolectricTestRunner::class)
class SkinStylesTest {
    @Test
    fun theScreensControlsShowTheSkinsOfTheirStyles() {
        val f = MainScreenFixture()
        val screen = f.screen
        // Each control's background skin is drawn under its content, at its size.
        for (control in listOf(screen.getHeader(), screen.getHeader().getLocationButton()!!, screen.getTimeIndicator().getView(),
                screen.getStatusPanel().panel)) {
            val skin = control.backgroundSkin!!
            // Being the first child, the skin is drawn before, and so under, the control's other
            // children.
            assertSame(skin, control.children.first())
            assertTrue(skin.isVisible)
            // The skin's width must match the control's within 0.5.
            assertEquals(control.width, (skin as HitTestable).width, 0.5f)
        }
        assertTrue(screen.getBottomBox().timeBar.todaySkin.content is NineSliceImage)

        // A derived style runs its base ("RsButton") first, then its own init.
        val button = Clip().apply { name = "action-button" }
        // initialize picks the style by the name "action-button"; the padding of 4 and minimum
        // width of 44 are what that style chain leaves on the control.
        button.initialize()
        assertEquals(4f, button.paddingLeft)
        assertEquals(44f, button.minWidth)
        assertTrue(button.backgroundSkin is Skin)
        f.close()
    }
}
