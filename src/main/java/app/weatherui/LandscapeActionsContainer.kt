package app.weatherui

import ui.Container

/**
 * The box of the landscape's action buttons, on a background skin.
 */
class LandscapeActionsContainer : Container()
