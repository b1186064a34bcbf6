/*
 * Declares the edit flow's pages that draw nothing of their own, either because a native screen
 * does the work or because a GL page shows the result.
 */
package yo.lib.mp.window.edit

import i18n.translate

/**
 * A page whose work a native screen does (the photo picker, the sky cut-out).
 */
abstract class NativePage : Page()

/**
 * The edge of the cut-out sky, shown over the landscape until the user goes on.
 */
class SkyEdgePage : GlPage(translate("Sky Edge"))

/**
 * The finished landscape, shown until the user goes on.
 */
class PreviewPage : NativePage() {
    /**
     * There is nothing to set up or tear down: the page only waits for the user.
     */
    override fun doStart() {
    }

    override fun doFinish() {
    }
}
