/*
 * Models a house whose LightSwitch follows the landscape's darkness. The switch is set again on
 * every context change that touches light or arrives as a full update.
 */
package town

import landscape.LandscapeContextDelta
import landscape.LandscapePart
import landscape.LightSwitch

/**
 * A house of the town: its light is on while it is dark. It shows nothing itself; parts such as
 * HouseTint show the house.
 */
class Container : LandscapePart() {
    private val model = HouseModel()

    fun getModel(): HouseModel = model

    override fun onContextChanged(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            model.light.setOn(context.daylight.isDark)
        }
    }

    class HouseModel {
        val light = LightSwitch()
    }
}
