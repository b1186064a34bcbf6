/*
 * Loads the pasture landscape in London and follows its horses part. The test waits for the first
 * horse, ticks it for two minutes to see it walk and graze inside its area, and then lets minutes
 * pass to check how many horses come. Finally it moves the moment to December, when all horses
 * leave.
 */
package cyvimex

import landscape.HOUR
import landscape.loadLandscapeInLondon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import pasture.PastureLandscape
import yo.lib.mp.model.awaitMain
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WalkingHorsesPartTest {
    @Test
    fun horsesWalkAndGrazeInThePastureAndNoneInWinter() {
        // 1 May 2024, noon in London.
        val (pasture, model) = loadLandscapeInLondon(PastureLandscape.ID)
        val part = pasture.getView().root.findPart("horses") as WalkingHorsesPart

        // A second after the start one kind of horse loads (its atlas is made at a frame), a second
        // later the first horse comes.
        awaitMain {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            pasture.getRenderer().onDrawFrame(null)
            part.children.isNotEmpty()
        }
        val horse = part.children[0] as CyviMexPart
        val area = horse.getArea()
        // The horse stands at its area's y scaled by the landscape height, within 0.01.
        assertEquals(area.y * part.getLandscapeHeight(), horse.getActor().getWorldY(), 0.01f)

        // It walks, stops and grazes on spots of its area.
        val tracks = HashSet<String>()
        val start = horse.getActor().getWorldX()
        // 1200 ticks of 100 ms make two minutes of landscape time; once the horse is disposed, the
        // remaining rounds do nothing.
        repeat(1200) {
            pasture.context.ticker.tick(100)
            if (horse.isDisposed) return@repeat
            val track = checkNotNull(horse.getActor().trackStack.selected?.name)
            tracks.add(track)
            // While grazing, the horse's x stays between its area's start and end.
            if (track.startsWith("graze_")) assertTrue(horse.getActor().getWorldX() in area.start..area.end)
        }
        assertTrue(horse.isDisposed || horse.getActor().getWorldX() != start)
        assertTrue(tracks.any { it.startsWith("walk") } && tracks.any { it.startsWith("graze_") })

        // Others come in while fewer than two walk; two only with the first kind of horse.
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES)
        // Two horses are expected when horse source 0 is loaded, and one otherwise.
        assertEquals(if (part.getHorseSource(0) != null) 2 else 1, part.children.size)

        // December: the horses go, and none comes.
        model.moment.setLocalTimeMs(model.moment.getLocalTimeMs() + 220 * 24 * HOUR)
        model.moment.commit()
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES)
        assertTrue(part.children.isEmpty())
        model.dispose()
    }
}
