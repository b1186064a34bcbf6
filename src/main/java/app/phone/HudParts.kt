/*
 * Declares small holder classes that keep only a MainModel or PhoneScreen reference; the two that
 * are Containers start hidden.
 */
package app.phone

import app.MainModel
import ui.Container

// Parts that the app's screen makes and hands to its base screen, which keeps them.

class HudController

class ChatLauncher(val app: MainModel)

class SecondaryPanel(val app: MainModel)

class PanelHolder(val screen: PhoneScreen)

class BoundsHolder(val screen: PhoneScreen)

class MatrixHolder(val screen: PhoneScreen)

class SurfaceHolder(val screen: PhoneScreen)

class HitHolder(val app: MainModel)

class SpriteHolder(val app: MainModel)

/**
 * Views of the side bar, hidden while empty.
 */
class TextureHolder(val app: MainModel) : Container() {
    init {
        isVisible = false
    }
}

/**
 * Starts invisible, like TextureHolder; it shows only once isVisible is set to true elsewhere.
 */
class ObjectHolder(val app: MainModel) : Container() {
    init {
        isVisible = false
    }
}
