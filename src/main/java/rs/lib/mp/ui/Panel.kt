package rs.lib.mp.ui

import ui.Container

/**
 * A container with a background skin, which styles give.
 */
open class Panel : Container()
