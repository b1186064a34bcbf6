/*
 * Builds the town view as one PartGroup under the root, whose season art comes from the "season"
 * folder. The house Container is made before HouseTint because the tint is handed that same
 * instance. Every other part is created by name and added to the group in the order listed.
 */
package town

import app.home.ClockScene
import landscape.LandscapePart
import landscape.SpriteLandscape
import landscape.decor.EggHuntDecor
import landscape.decor.HouseTint
import landscape.decor.PosterDecor
import landscape.decor.SeasonalDecor
import parts.PartGroup
import rs.lib.mp.task.CompositeTask

/**
 * A town square: a house tinted by day, night and snow, lit windows, a clock with its day and
 * night faces, a billboard with a random poster, a sweeper (an angel on its date) and an egg hunt
 * egg on the second line. Its art is the tree of the day's season, "season/<season>/<season>"
 * (.png and .bin): only winter's has the snow.
 */
class TownLandscape : SpriteLandscape() {
    override fun addParts(root: LandscapePart) {
        val content = PartGroup()
        // The parts go directly under the view's root.
        content.setContainerName(null)
        content.setSeasonFolder("season")
        root.add(content)
        val house = Container()
        content.add(house)
        content.add(HouseTint("house", house))
        content.add(WindowLightsPart("windows", 1))
        content.add(ClockScene("clock"))
        content.add(PosterDecor("poster"))
        content.add(SeasonalDecor("square"))
        // Created with only a name, not as a subclass.
        content.add(LandscapePart("secondLine"))
        content.add(EggHuntDecor())
    }

    /**
     * The season book loads the art.
     */
    override fun addLoadTask(parent: CompositeTask) {
    }

    companion object {
        /**
         * The landscape's constant id, reachable without an instance.
         */
        const val ID = "com.landscape.town"
    }
}
