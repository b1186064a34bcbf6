package atlas

import texture.TextureBounds

/**
 * Settings of an atlas texture: the size it reserves for other use (a font atlas keeps its glyph
 * rows below it).
 */
class AtlasSettings(val reservedSize: Int) : TextureBounds
