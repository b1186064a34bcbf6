/*
 * Groups a disc sprite and a crown sprite, both centred by pivot, which SunBox scales, tints and
 * fades through getDisc and getCrown.
 */
package moon

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureImage

class Sun(atlas: TextureAtlas) : DisplayObjectContainer() {
    private val disc: TextureImage
    private val crownSprite: TextureImage

    init {
        name = "Sun"
        // The disc uses the same "moon_back" atlas region as the moon's back sprite.
        disc = TextureImage(atlas.getRegion("moon_back"))
        disc.pivotX = disc.width / 2
        disc.pivotY = disc.height / 2
        disc.scaleX = 1.0f
        disc.scaleY = 1.0f
        addChild(disc)
        crownSprite = TextureImage(atlas.getRegion("crown"))
        crownSprite.pivotX = crownSprite.width / 2
        crownSprite.pivotY = crownSprite.height / 2
        crownSprite.scaleX = 1.0f
        crownSprite.scaleX = 1.0f
        addChild(crownSprite)
    }

    fun getDisc(): TextureImage {
        return disc
    }

    fun getCrown(): TextureImage {
        return crownSprite
    }
}
