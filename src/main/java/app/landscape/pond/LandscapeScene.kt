/*
 * Builds a winter pond village scene from parts and keeps its wind, sound and debug overlay in
 * step with the landscape's lifecycle. doInit creates the view, a shared content group, and a
 * "life" part whose children (house, fence, tree, pond pieces) are sorted together; the foreground
 * goes straight onto the view root. The wind model and the sound controller share one play state,
 * set at init and then through doPlayChange, and both are disposed in doDispose. The navigation
 * overlay is refreshed on start and on every info change, and it reads the life part, so those
 * calls rely on doInit having run first. addLoadTask adds a UI atlas load only after the pack load
 * succeeds.
 */
package app.landscape.pond

import balloon.BalloonSpawner
import building.House
import garland.GarlandPart
import j6.Projector
import landscape.Landscape
import landscape.LandscapeView
import leaves.LeavesPart
import nav.WorldPoints
import parts.BirdsPart
import parts.ForegroundPart
import parts.GroundPart
import parts.PartGroup
import parts.SpritePart
import rs.lib.mp.json.getBoolean
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.WaitForTask
import ambience.AmbientSoundController as SoundController
import landscape.newyear.NewyearTreeLandscape as NewYearTreePart
import util.FloatInterval
import water.Water
import yo.lib.gl.effect.fir.FirsPart
import wind.WindModel
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class LandscapeScene : Landscape() {
    /**
     * Owns the lazily built route graph and the debug actors; it reads `life` and `getInfo()`, so
     * it must not be refreshed before doInit assigns `life`.
     */
    private val navGraphOverlay = NavGraphOverlay(this)
    /**
     * Both lateinit fields are assigned in doInit; reading either earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var house: House
    lateinit var life: VillageLifePart
    val navGraph: WorldPoints get() = navGraphOverlay.graph
    val isLoaded: Boolean get() = loaded
    /**
     * OR'd with the "navGraph" JSON flag both here and in the overlay to decide whether debug
     * drawing is shown.
     */
    val isNavGraphForced: Boolean get() = navGraphForced

    private var foreground: ForegroundPart? = null
    private var balloons: BalloonSpawner? = null
    private lateinit var soundController: SoundController
    private lateinit var windModel: WindModel
    private var navGraphForced = false
    private var loaded = false
    /**
     * Started in doInit and disposed in doDispose; `objects` reads its list live on each access.
     */
    private val ambientObjects = AmbientObjects(this)
    val effects = LandscapeEffects(this)

    override val objects: List<*> get() = ambientObjects.getList()

    /**
     * Order matters: the life part must be in the content group before fence, house and the rest
     * are added to it, and the wind model must exist before the sound controller that takes it.
     */
    override fun doInit() {
        ambientObjects.start()
        effects.start()
        val view = LandscapeView(this)
        view.setParallaxRange(15f, 10f)
        view.setPixelRatio(2.0833333f)
        view.setNearDistance(1f)
        view.setFarDistance(1200f)
        setView(view)

        // Parts added to this group share its null container name and the "season" folder; the
        // foreground is added to view.root instead, so it does not get these settings.
        val contentGroup = PartGroup()
        contentGroup.setContainerName(null)
        contentGroup.setSeasonFolder("season")
        view.root.add(contentGroup)

        val windModel = WindModel()
        windModel.attach(getContext())
        // Play state is copied once here; later changes arrive only through doPlayChange.
        windModel.setPlay(isPlay())
        this.windModel = windModel

        val resolutionSuffixes = ResolutionSuffixes()
        resolutionSuffixes.setDistance(2000f)
        contentGroup.add(resolutionSuffixes)

        val firs = FirsPart("firs", 800f)
        firs.setParallaxDistance(1200f)
        contentGroup.add(firs)

        life = VillageLifePart("life")
        life.setSortChildren(true)
        life.setParallaxDistance(1200f)
        contentGroup.add(life)

        val balloons = BalloonSpawner("balloons", "ground")
        // The spawn X follows the view scale, e.g. scale 2 gives 672 * 2 = 1344.
        balloons.setFixedX(672 * view.getScale())
        balloons.setDistance(900f)
        contentGroup.add(balloons)
        this.balloons = balloons

        val crow = BirdsPart(600f, "birds", "life")
        crow.birdName = "crow"
        crow.setFlightAltitude(125f)
        crow.setDistance(850f)
        contentGroup.add(crow)

        val water = PondWater()
        water.setParallaxDistance(1200f)
        water.setSeason(Water.Season.WINTER)
        contentGroup.add(water)

        val ground = GroundPart("ground", 300f, 1200f)
        ground.isOnGround = true
        ground.setParallaxDistance(1200f)
        contentGroup.add(ground)

        val road = SpritePart("road", 300f)
        road.isOnGround = true
        road.setParallaxDistance(1200f)
        contentGroup.add(road)

        val groundFront = SpritePart("ground_front", 300f)
        groundFront.isOnGround = true
        groundFront.setParallaxDistance(1200f)
        contentGroup.add(groundFront)

        val fence = SpritePart("fence", 770f)
        life.add(fence)

        // Kept in a public field so other code can reach the house after init.
        val house = House(460f)
        house.y = 384.75f
        house.z = 595.85f
        life.add(house)
        this.house = house

        val houseGroundCover = SpritePart("house_ground_cover", 460f)
        life.add(houseGroundCover)

        val garland = GarlandPart("garland_mc")
        garland.setDistance(460f)
        life.add(garland)

        // The tree's third argument names "pond_top", the same name as the sprite part added
        // below.
        val tree = NewYearTreePart(500f, "newyearTree", "pond_top")
        tree.y = 600f
        tree.z = 684f
        tree.scale = 1f
        life.add(tree)

        val wellRocks = SpritePart("well_rocks", 440f)
        life.add(wellRocks)

        val pondBottom = SpritePart("pond_bottom", 450f)
        pondBottom.setFlat(true)
        life.add(pondBottom)

        // Distance 465 puts the pond top 5 units beyond the house and garland at 460.
        val pondTop = SpritePart("pond_top", 5 + 460f)
        life.add(pondTop)

        // Added to view.root rather than the content group, with its own parallax distance of
        // 2000.
        val foreground = ForegroundPart("foreground")
        foreground.setItemScale(1f)
        foreground.setSpacing(25f)
        foreground.setHeight(180f)
        foreground.setBaseY(520f)
        foreground.texturePath = "landscape/foreground/burdocks2"
        foreground.setParallaxDistance(2000f)
        foreground.setContainerName(null)
        view.root.add(foreground)
        this.foreground = foreground

        val leaves = LeavesPart()
        // Leaves fall only within x 500 to 628 and z 1200 to 2000.
        leaves.xRange = FloatInterval(500f, 628f)
        leaves.zRange = FloatInterval(1200f, 2000f)
        contentGroup.add(leaves)

        // Shares the wind model created above; its play state is set before start().
        val soundController = SoundController(getContext(), windModel)
        soundController.setPlay(isPlay())
        soundController.start()
        this.soundController = soundController
    }

    /**
     * If the context has no pack load task, nothing is added. Otherwise a WaitForTask finishes
     * after the pack, and only on success is the "<resourceDir>/ui" atlas task appended to the
     * same parent and registered; on failure no atlas is loaded.
     */
    override fun addLoadTask(parent: CompositeTask) {
        val pack = context.getPackLoadTask() ?: return
        val finishTask = WaitForTask(pack)
        finishTask.setOnFinishCallbackFun { _ ->
            if (!pack.isSuccess()) {
                return@setOnFinishCallbackFun
            }
            val atlasTask = TextureAtlasLoadTask(renderer, "${getResourceDir()}/ui", 2)
            parent.add(atlasTask)
            addAtlasTask(atlasTask)
        }
        parent.add(finishTask)
    }

    /**
     * Forwards the play flag to both components that were given it at init.
     */
    override fun doPlayChange(value: Boolean) {
        windModel.setPlay(value)
        soundController.setPlay(value)
    }

    override fun onStart() {
        super.onStart()
        refreshNavGraph()
    }

    /**
     * Any info change re-evaluates the debug flag; the overlay returns early when the result is
     * unchanged.
     */
    override fun onInfoChange(delta: LandscapeInfoDelta) {
        refreshNavGraph()
    }

    /**
     * The life part is prepared synchronously before the callback runs, so the shot sees the
     * prepared state.
     */
    override fun finishShot(shotId: String, callback: Runnable) {
        life.prepareForShot()
        callback.run()
    }

    /**
     * Own components are released before super.doDispose().
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        ambientObjects.dispose()
        effects.dispose()
        super.doDispose()
    }

    /**
     * The projector is rebuilt after every camera update. For example, at scale 2 the eye Y is
     * -260, the ground Y is 1480, and the vanishing X is half the view width.
     */
    override fun updateCamera() {
        super.updateCamera()
        getView().setProjector(
            Projector().apply {
                setEyeY(-130f * getView().getScale())
                setVanishingX(getView().getWidth() / 2f)
                setGroundY(740 * getView().getScale())
                setFocalLength(300f)
                setNearZ(300f)
            },
        )
    }

    /**
     * JvmName avoids a JVM signature clash with the `navGraph` property getter, which also
     * compiles to getNavGraph().
     */
    @JvmName("getNavGraphFn") fun getNavGraph(): WorldPoints = navGraph

    /**
     * The village's spots, by node id of the route graph.
     */
    fun locations(): WorldPoints = navGraph

    /**
     * The navigation graph's debug flag ("navGraph" in the info's custom JSON, or forced) also
     * shows the test ball and the walkers' trace lines.
     */
    fun isBallEnabled(): Boolean = getBoolean(getInfo().customJson, "navGraph", false) || isNavGraphForced

    /**
     * Trace lines follow the same flag as the test ball.
     */
    fun isTraceVisible(): Boolean = isBallEnabled()

    private fun refreshNavGraph() {
        navGraphOverlay.updateDebugVisibility()
    }
}
