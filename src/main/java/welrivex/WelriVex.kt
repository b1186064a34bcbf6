/*
 * Sets up and runs the street part. Attaching builds a straight chain graph along the sidewalk
 * with an exit beyond each side, the path finder over it, the sidewalk and the carriage, and hooks
 * the spawn timer. Starting spawns the first pedestrians and starts the timer. Playing pauses or
 * resumes the timer, every pedestrian and the carriage together; detaching stops the timer and
 * disposes what attaching made. Each pedestrian stays in men until its disposed event removes it.
 */
package welrivex

import j6.Position
import landscape.LandscapePart
import landscape.LandscapeView
import man.Man
import nav.WorldPoints
import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import street.SidewalkManager
import street.StreetWalk
import time.Timer
import welrivex.carriage.CarriageSymbol

/**
 * The street: pedestrians come onto its sidewalk, stand, then walk along the paths of its graph
 * to an exit at either end; a carriage symbol stands at its corner. A new pedestrian comes every
 * [SPAWN_DELAY_MS] while fewer than [MAX_MEN] are out. Places are x along the view and z the depth
 * of the view's projector; the sidewalk runs at [SIDEWALK_Y] of the view's height.
 */
class WelriVex(name: String) : LandscapePart(name) {
    private val street = Street(name)
    private var sidewalk: SidewalkManager? = null
    private var pathFinder: PathFinder? = null
    private val men = ArrayList<Man>()
    private var carriage: CarriageSymbol? = null
    private val spawnTimer = Timer(SPAWN_DELAY_MS, 0)

    private val onManDisposed = EventListener<ActorEvent> { men.remove(it.actor) }
    /**
     * Each tick adds one pedestrian, and only while fewer than MAX_MEN are tracked.
     */
    private val onSpawnTick = EventListener<Timer> { if (men.size < MAX_MEN) spawnMan() }

    fun getWorld(): LandscapeView = getView()

    /**
     * Throws IllegalStateException before doAttach has run.
     */
    fun getPathFinder(): PathFinder = checkNotNull(pathFinder)

    fun getSidewalk(): SidewalkManager = checkNotNull(sidewalk)

    fun getMen(): List<Man> = men

    fun getCarriage(): CarriageSymbol? = carriage

    override fun doAttach() {
        val width = getView().getWidth()
        val projector = checkNotNull(getView().getProjector())
        val z = projector.toWorldZ(getView().getHeight() * SIDEWALK_Y)
        val graph = WorldPoints()
        graph.addNode(EXIT_LEFT, Position(-EXIT_MARGIN, z))
        // Nodes 0 to NODE_COUNT are evenly spaced: width 800 gives x 0, 200, 400, 600 and 800,
        // with the exits at -60 and 860, all at the sidewalk's z.
        for (i in 0..NODE_COUNT) graph.addNode(i, Position(width * i / NODE_COUNT, z))
        graph.addNode(EXIT_RIGHT, Position(width + EXIT_MARGIN, z))
        graph.addEdge(EXIT_LEFT, 0)
        for (i in 0 until NODE_COUNT) graph.addEdge(i, i + 1)
        // The edges chain EXIT_LEFT, nodes 0 to NODE_COUNT and EXIT_RIGHT in one line; the exit
        // ids 100 and 101 must stay distinct from 0..NODE_COUNT.
        graph.addEdge(NODE_COUNT, EXIT_RIGHT)
        pathFinder = PathFinder(graph, listOf(EXIT_LEFT, EXIT_RIGHT))
        // The sidewalk spans 10% to 90% of the width and 95% to 105% of the sidewalk's z.
        sidewalk = SidewalkManager(this, street, width * 0.1f, z * 0.95f, width * 0.9f, z * 1.05f)
        carriage = CarriageSymbol(this).also {
            it.worldY = 0f
            it.worldX = width * 0.85f
            it.worldZ = projector.toWorldZ(getView().getHeight() * CARRIAGE_Y)
            getContainer().addChild(it)
            it.doInit()
            it.doStart()
        }
        spawnTimer.onTick.add(onSpawnTick)
    }

    override fun doStart() {
        // INITIAL_MEN come at once; the rest wait for timer ticks.
        repeat(INITIAL_MEN) { spawnMan() }
        spawnTimer.start()
    }

    override fun doPlay(value: Boolean) {
        spawnTimer.setPaused(!value)
        men.forEach { it.isPlay = value }
        carriage?.isPlay = value
    }

    override fun doDetach() {
        spawnTimer.stop()
        spawnTimer.onTick.remove(onSpawnTick)
        sidewalk?.disposeAll()
        men.clear()
        carriage?.dispose()
        carriage = null
    }

    /**
     * A pedestrian at a free place of the sidewalk, who stands there, then walks away.
     */
    fun spawnMan(): Man {
        val location = getSidewalk().createLocation()
        val man = Man(getView())
        man.worldY = 0f
        man.worldX = location.x
        man.worldZ = location.z
        // A pedestrian made while the part is paused starts paused too.
        man.isPlay = isPlay
        man.onDisposed.add(onManDisposed)
        men.add(man)
        getContainer().addChild(man)
        man.runScript(StreetWalk(getSidewalk(), man))
        return man
    }

    companion object {
        const val SPAWN_DELAY_MS = 15000L
        const val MAX_MEN = 4
        const val INITIAL_MEN = 2
        const val NODE_COUNT = 4
        const val EXIT_LEFT = 100
        const val EXIT_RIGHT = 101
        const val EXIT_MARGIN = 60f
        const val SIDEWALK_Y = 0.85f
        const val CARRIAGE_Y = 0.95f
    }
}
