package rs.lib.mp.ui

import layout.NineSliceImage
import rs.lib.mp.pixi.TextureImage

/**
 * A tooltip's look: the pointer that aims at the target and the body behind the text.
 */
class TooltipPointer(val pointer: TextureImage, val body: NineSliceImage)
