package village

import app.landscape.pond.VillageLife
import farm.ChickenScript
import j6.Position
import java.util.concurrent.TimeUnit
import landscape.TestLandscape
import landscape.landscapeContext
import nav.WorldPoints
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.GlTestStage
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The village's life part with the road and the pasture of the village's route graph.
 */
class TestLife : VillageLife("life") {
    override val candidateIds = listOf(24, 5, 0, 23, 1, 21, 22)

    override val navGraph = WorldPoints().apply {
        for ((id, x, z) in listOf(
            Triple(24, -1250f, 325f), Triple(5, -250f, 319f), Triple(0, -125f, 319f), Triple(23, 15.6f, 317f),
            Triple(1, 215.6f, 317f), Triple(21, 601.6f, 333f), Triple(22, 1437.5f, 382f), Triple(36, -507.8f, 569f),
            Triple(15, -437.5f, 650f), Triple(10, -343.7f, 650f), Triple(11, 210.9f, 650f), Triple(29, 517.2f, 650f),
            Triple(30, 703.1f, 650f), Triple(31, 1250f, 660f), Triple(32, 2812.5f, 680f), Triple(37, -1312.5f, 690f),
            Triple(38, -1718.7f, 690f), Triple(39, -2343.7f, 690f)
        )) addNode(id, Position(x, z))
        for ((a, b) in listOf(24 to 5, 5 to 0, 0 to 23, 23 to 1, 1 to 21, 21 to 22, 15 to 10, 10 to 11, 15 to 11,
            11 to 29, 29 to 30, 30 to 31, 31 to 32, 15 to 37, 37 to 38, 38 to 39)) addEdge(a, b)
    }

    override fun findNearestCandidate(pos: Position, dir: Int, maxDist: Float): Int = -1

    override fun createChicken(skel: String): SpineActor = spineActor(view(), "chicken", skel, "walk", 0.1f).also {
        it.runScript(ChickenScript(it))
    }
}

/**
 * An actor of the village's art (landscape/village/<folder>.zip), as the village makes them.
 */
fun spineActor(view: landscape.LandscapeView, folder: String, skel: String, animation: String, scale: Float): SpineActor =
    SpineActor(view).apply {
        name = folder
        setSpinePath(folder)
        setSpineName(folder)
        setSkeletonFiles(arrayOf("$skel.skel"))
        setDefaultAnimation(animation)
        setScale(scale)
    }

/**
 * The village landscape on a stage of 400 by 600, its life part attached.
 */
class Village(model: MomentModel? = null) {
    val gl = GlTestStage()
    val context = landscapeContext(gl, model)
    val life = TestLife()
    private val landscape = TestLandscape(listOf(life))
    val view get() = landscape.getView()

    init {
        landscape.setup(context, LandscapeInfo("village"))
        landscape.createInitTask().start()
        context.landscape = landscape
        view.setSize(400f, 600f)
        frames(1, 0)
    }

    /**
     * An actor of the village's art, loaded and among the village's actors.
     */
    fun add(folder: String, animation: String, scale: Float, skel: String = folder): SpineActor =
        spineActor(view, folder, skel, animation, scale).also {
            it.whenLoaded { }
            life.container.addChild(it)
        }

    fun frames(count: Int, ms: Long = 100) = repeat(count) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        gl.renderer.onDrawFrame(null)
    }

    /**
     * Runs frames until the condition holds, at most for the seconds given.
     */
    fun until(seconds: Int, condition: () -> Boolean) {
        var left = seconds * 10
        while (!condition()) {
            check(left-- > 0) { "not within $seconds s" }
            frames(1)
        }
    }
}
