package app.landscape.pond

import app.MainScreenFixture
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import landscape.LandscapeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

@RunWith(RobolectricTestRunner::class)
class LandscapeSceneTest {
    @Test
    fun theProgramShowsTheVillageWithItsParts() {
        val f = MainScreenFixture(400, 700)
        try {
            val view = f.screen.getLandscapeHost().getView().children.filterIsInstance<LandscapeView>().single()
            val village = view.landscape as LandscapeScene
            assertEquals(Village.id, village.id)
            assertEquals("Village", village.getInfo().manifest.name)
            for (name in listOf("meadow", "firs", "ground", "road", "ground_front", "pond_water", "foreground", "leaves")) {
                assertNotNull(name, view.getChildByNameOrNull(name))
            }
            val life = village.life.container
            for (name in listOf("fence", "house", "house_ground_cover", "garland_mc", "well_rocks", "pond_bottom", "pond_top", "birds")) {
                assertNotNull(name, life.getChildByNameOrNull(name))
            }
            assertNotNull((life.getChildByName("house") as DisplayObjectContainer).getChildByNameOrNull("house_body"))
        } finally {
            f.close()
        }
    }

    @Test
    fun theNavigationGraphTestBallAndTracesShowWhereTheInfoAsksForThem() {
        LandscapeInfoCollection.put(LandscapeInfo(Village.id).also {
            it.manifest = LandscapeManifest().apply { deserialize("""{"name": "Village"}""") }
            it.customJson = JsonObject(mapOf("navGraph" to JsonPrimitive(true)))
        })
        val scene = VillageScene(id = Village.id)
        val life = (scene.landscape as LandscapeScene).life.container
        assertEquals(39, life.children.count { it.name == "debug_edge" })
        assertEquals(37, life.children.count { it.name == "debug_node" })
        assertNotNull(life.getChildByNameOrNull("ball"))
        scene.frames(5)
        assertNotNull(life.getChildByNameOrNull("grandpa_trace"))
        scene.dispose()
        LandscapeInfoCollection.get(Village.id).customJson = null
    }
}
