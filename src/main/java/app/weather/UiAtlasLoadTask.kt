/*
 * Loads the UI atlas from PATH and keeps it as a ReservedTextureAtlas.
 */
package app.weather

import fb.FbAtlasStructure
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.ReservedTextureAtlas
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask

/**
 * Loads the UI atlas (assets "ui/ui.png" and ".bin"): the controls' art above its "reserved"
 * line, and below it the room where the font manager draws the glyphs.
 */
class UiAtlasLoadTask(renderer: MpPixiRenderer) : TextureAtlasLoadTask(renderer, PATH, 1) {
    /**
     * Overriding this factory makes every atlas this task loads a ReservedTextureAtlas. That is
     * what lets requireReservedAtlas cast the result without failing.
     */
    override fun newAtlas(texture: MpTexture, atlasStructure: FbAtlasStructure, reservedSize: Int): TextureAtlas =
        ReservedTextureAtlas(texture, atlasStructure, reservedSize)

    fun requireReservedAtlas(): ReservedTextureAtlas = requireAtlas() as ReservedTextureAtlas

    companion object {
        const val PATH = "ui/ui"
    }
}
