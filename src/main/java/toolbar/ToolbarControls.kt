package toolbar

import ui.Clip
import ui.Container

/**
 * The location button of the top bar.
 */
class LocationButton : Clip()

/**
 * The bar at the top of a screen.
 */
class TopBar : Container()
