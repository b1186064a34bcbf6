/*
 * Tests the landscapes a user can select. Each selected id must load, through the registry, as a
 * landscape with that id, its manifest name and a non-empty root. On the main screen, each
 * landscape's actors must stand in the view, on or below the top of their art. The selection is
 * cleared after each test.
 */
package landscape

import app.MainScreenFixture
import app.runaway.AirportLandscape
import app.runaway.CarsPart
import app.runaway.RunawayPart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import pasture.PastureLandscape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point2
import street.StreetLandscape
import town.TownLandscape
import welrivex.WelriVex
import yo.lib.gl.effect.sheep.Sheep
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.setClock

@RunWith(RobolectricTestRunner::class)
class OtherLandscapesTest {
    @After
    fun tearDown() {
        // Clears the selection so later tests load the default landscape.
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
            // resolveLandscapeId gives the selected id here, and the loaded landscape must carry
            // that id and its manifest name.
            val landscape = loadLandscape(YoModel.landscapeManager.resolveLandscapeId(), model)
            assertEquals(id, landscape.id)
            assertEquals(name, landscape.name)
            assertTrue(landscape.getView().root.children.isNotEmpty())
        }
    }

    @Test
    fun theStreetsPedestriansTheAirportsCarsAndThePasturesSheepAreInTheViewOnTheirArt() {
        // Each landscape's actors, and the art whose top they stand below: the sidewalk, the runway, the meadow.
        val cases = mapOf<String, (LandscapePart) -> Pair<List<DisplayObject>, DisplayObject>>(
            StreetLandscape.ID to { root -> (root.findPart("street") as WelriVex).getMen() to root.findPart("street")!!.container.getChildByName("sidewalk") },
            AirportLandscape.ID to { root ->
                (root.findPart("cars") as CarsPart).children.map { (it as RunawayPart).actor } to
                    (root.findPart("runway")!!.container as DisplayObjectContainer).getChildByName("strip")
            },
            PastureLandscape.ID to { root -> root.findPart("sheep")!!.container.children.filterIsInstance<Sheep>() to root.findPart("sheep")!!.container.getChildByName("meadow") },
        )
        for ((id, actorsAndArt) in cases) {
            // The selection is made in beforeScreen so that the screen loads this landscape from
            // the start.
            val f = MainScreenFixture(320, 480, beforeScreen = { YoModel.landscapeManager.selectedLandscapeId = id })
            try {
                val view = f.screen.getLandscapeHost().getLandscape()!!.getView()
                val corner = view.localToGlobal(Point2(0f, 0f))
                // An actor is across when its origin's global x lies within the view's width.
                fun across(actor: DisplayObject) = actor.localToGlobal(Point2(0f, 0f)).x in corner.x..corner.x + view.getWidth()
                // Cars drive in and out at the view's edges: wait until one is across the view.
                var n = 0
                // Waits at most 300 frames for an actor to be across, then reads the actors and
                // art again.
                while (actorsAndArt(view.root).first.none(::across) && n++ < 300) f.frames(1)
                val (actors, art) = actorsAndArt(view.root)
                val artTop = art.localToGlobal(Point2(0f, 0f)).y
                assertTrue(id, actors.any(::across))
                for (actor in actors) {
                    val p = actor.localToGlobal(Point2(0f, 0f))
                    // Airport actors may stand outside the view horizontally; in the other
                    // landscapes every actor must be across.
                    assertTrue("$id ${p.x}", id == AirportLandscape.ID || across(actor))
                    // Every actor's origin lies between the top of the art and the bottom of the
                    // view.
                    assertTrue("$id ${p.y}", p.y in artTop..corner.y + view.getHeight())
                }
            } finally {
                // The fixture is closed even when an assertion fails, so the next case starts
                // fresh.
                f.close()
            }
        }
    }
}
