package landscape.decor

import egghunt.EggSprite
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Places an egg hunt egg on the second line of the landscape.
 */
class EggHuntDecor : LandscapePart() {
    override fun onReady() {
        val model = context.eggHunt
        val scale = scale()
        val line = container.getChildByName("secondLine") as DisplayObjectContainer
        val egg = model.getEgg(6)
        val eggSprite = EggSprite(egg, eggTint())
        eggSprite.placeIn(line, 975.5f, 850.6f)
        // The egg keeps 0.65 of the part's scale.
        eggSprite.setScale(0.65f * scale)
        eggSprite.setDistanceMeters(310f)
        // Its place is in the line's art pixels, drawn at the view's scale as the line's art is.
        landscape.fitArt(eggSprite)
        // Index 0 places the egg behind the line's other children.
        line.addChildAt(eggSprite, 0)
    }

    override fun onRelease() {}
}
