package town

import app.home.ClockScene
import landscape.LandscapePart
import landscape.SpriteLandscape
import landscape.decor.EggHuntDecor
import landscape.decor.HouseTint
import landscape.decor.PosterDecor
import landscape.decor.SeasonalDecor

/**
 * A town square: a house tinted by day, night and snow, lit windows, a clock with its day and
 * night faces, a billboard with a random poster, a sweeper (an angel on its date) and an egg hunt
 * egg on the second line.
 */
class TownLandscape : SpriteLandscape() {
    override fun addParts(root: LandscapePart) {
        val house = Container()
        root.add(house)
        root.add(HouseTint("house", house))
        root.add(WindowLightsPart("windows", 1))
        root.add(ClockScene("clock"))
        root.add(PosterDecor("poster"))
        root.add(SeasonalDecor("square"))
        root.add(LandscapePart("secondLine"))
        root.add(EggHuntDecor())
    }

    companion object {
        const val ID = "com.landscape.town"
    }
}
