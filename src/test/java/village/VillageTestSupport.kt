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
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The village's life part with the road and the pasture of the village's route graph, or all of it.
 */
class TestLife(wholeGraph: Boolean = false) : VillageLife("life") {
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
        if (!wholeGraph) return@apply
        // The yard, the house, the garden, the well, the pond and its ice.
        for ((id, x, z) in listOf(
            Triple(33, -878f, 393f), Triple(12, -371.9f, 500f), Triple(14, -429.7f, 580f), Triple(20, 198.4f, 505f),
            Triple(13, 223.4f, 575f), Triple(9, -304.7f, 455f), Triple(34, -129.7f, 455f), Triple(2, 70.3f, 455f),
            Triple(3, 150f, 455f), Triple(18, 280f, 455f), Triple(40, 400f, 445f), Triple(35, -192.2f, 363f),
            Triple(7, -276f, 357f), Triple(8, -430f, 428f), Triple(41, -343.7f, 455f)
        )) addNode(id, Position(x, z))
        for ((a, b) in listOf(0 to 2, 2 to 3, 3 to 1, 5 to 7, 5 to 8, 7 to 41, 8 to 9, 9 to 41, 41 to 36, 9 to 34,
            34 to 2, 3 to 18, 18 to 40, 8 to 33, 34 to 35, 9 to 12, 12 to 14, 14 to 15, 11 to 13, 13 to 20, 20 to 3)) addEdge(a, b)
    }

    override val otherIds = listOf(39, 38, 37, 15, 11, 29, 30, 31, 32)

    override val pigActor: SpineActor by lazy { spineActor(view(), "pig", "pig", "idle", 0.3f) }

    var snowman: SpineObject? = null

    override fun setSnowmanSpine(spineObject: SpineObject?) {
        snowman = spineObject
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
 * The village landscape on a stage of 400 by 600, its life part attached (with the whole route graph, or the road
 * and the pasture).
 */
class Village(model: MomentModel? = null, wholeGraph: Boolean = false) {
    val gl = GlTestStage()
    val context = landscapeContext(gl, model)
    val life = TestLife(wholeGraph)
    private val landscape = TestLandscape(listOf(life))
    val view get() = landscape.getView()

    init {
        landscape.setup(context, LandscapeInfo("village"))
        landscape.createInitTask().start()
        context.landscape = landscape
        view.setSize(400f, 600f)
        frames(1, 0)
        all.add(this)
    }

    companion object {
        private val all = ArrayList<Village>()

        /**
         * Takes the villages made since the last call off their contexts, with their actors and
         * scripts, so that none ticks on in a later test.
         */
        fun disposeAll() {
            all.forEach { it.context.landscape = null }
            all.clear()
        }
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
