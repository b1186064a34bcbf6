package landscape

import app.runaway.AirportLandscape
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import pasture.PastureLandscape
import street.StreetLandscape
import town.TownLandscape
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.setClock

@RunWith(RobolectricTestRunner::class)
class OtherLandscapesTest {
    @After
    fun tearDown() {
        YoModel.landscapeManager.selectedLandscapeId = null
    }

    @Test
    fun theLandscapeThatTheUserSelectsLoadsWithItsManifest() {
        setClock()
        val model = londonMoment()
        ShadowLooper.idleMainLooper()
        val names = mapOf(TownLandscape.ID to "Town", StreetLandscape.ID to "Street", AirportLandscape.ID to "Airport", PastureLandscape.ID to "Pasture")
        for ((id, name) in names) {
            YoModel.landscapeManager.selectedLandscapeId = id
            val landscape = loadLandscape(YoModel.landscapeManager.resolveLandscapeId(), model)
            assertEquals(id, landscape.id)
            assertEquals(name, landscape.name)
            assertTrue(landscape.getView().root.children.isNotEmpty())
        }
    }
}
