package app.landscape.pond

import app.weather.WeatherStage
import building.House
import c7.TimeUtils
import garland.GarlandPart
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import landscape.Landscape
import landscape.LandscapeClassLoadTask
import landscape.LandscapeContext
import landscape.LandscapePart
import landscape.LandscapeView
import landscape.landscapeContext
import landscape.londonMoment
import leaves.LeavesPart
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import p5.Platform
import parts.BirdsPart
import parts.ForegroundPart
import parts.GroundPart
import parts.PartGroup
import parts.SpritePart
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.GlTestStage
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.ReservedTextureAtlas
import ui.Container
import util.FloatInterval
import water.Water
import yo.lib.mp.model.awaitMain
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.setClock
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord

/**
 * The village's parts that the scene half makes, built as LandscapeScene builds them (the life
 * part a plain sorted part).
 */
class TestVillage : Landscape() {
    val life = LandscapePart("life")
    val water = PondWater()
    val effects = LandscapeEffects(this)
    val house = House(460f).apply {
        y = 384.75f
        z = 595.85f
    }
    val garland = GarlandPart("garland_mc").apply { setDistance(460f) }

    override fun doInit() {
        effects.start()
        val view = LandscapeView(this)
        view.setPixelRatio(2.0833333f)
        setView(view)
        val group = PartGroup()
        group.setContainerName(null)
        group.setSeasonFolder("season")
        view.root.add(group)
        group.add(ResolutionSuffixes().apply { setDistance(2000f) })
        group.add(SpritePart("firs", 800f))
        life.setSortChildren(true)
        group.add(life)
        group.add(BirdsPart(600f, "birds", "life").apply { birdName = "crow"; setFlightAltitude(125f) })
        water.setSeason(Water.Season.WINTER)
        group.add(water)
        group.add(GroundPart("ground", 300f, 1200f).apply { isOnGround = true })
        group.add(SpritePart("road", 300f).apply { isOnGround = true })
        group.add(SpritePart("ground_front", 300f).apply { isOnGround = true })
        life.add(SpritePart("fence", 770f))
        life.add(house)
        life.add(SpritePart("house_ground_cover", 460f))
        life.add(garland)
        life.add(SpritePart("well_rocks", 440f))
        life.add(SpritePart("pond_bottom", 450f).apply { setFlat(true) })
        life.add(SpritePart("pond_top", 465f))
        view.root.add(ForegroundPart("foreground").apply {
            setHeight(180f)
            setSpacing(25f)
            setBaseY(520f)
            texturePath = "landscape/foreground/burdocks2"
        })
        group.add(LeavesPart().apply {
            xRange = FloatInterval(500f, 628f)
            zRange = FloatInterval(1200f, 2000f)
        })
    }

    override fun updateCamera() {
        val view = getView()
        view.setProjector(j6.Projector().apply {
            setEyeY(-130f * view.scale)
            setVanishingX(view.getWidth() / 2f)
            setGroundY(740 * view.scale)
            setFocalLength(300f)
            setNearZ(300f)
        })
    }

    override fun doDispose() {
        effects.dispose()
        super.doDispose()
    }
}

/**
 * A stage of the program's kind with the shared weather textures loaded and room for glyphs, and the village on it
 * in a 480 by 360 view at London's moment (GMT given, 1 May 2024 noon by default), with the wind
 * given (metres a second); loaded as the program loads the landscape of the id, if given.
 */
class VillageScene(gmt: Long = MAY_1_NOON, wind: Float = 0f, id: String? = null) {
    val renderer = MpPixiRenderer("test")
    val stage = WeatherStage(renderer)
    val model = londonMoment()
    val context: LandscapeContext
    val landscape: Landscape

    val village: TestVillage get() = landscape as TestVillage

    init {
        setClock(gmt)
        Platform.context = RuntimeEnvironment.getApplication()
        renderer.setStage(stage)
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, 480, 360)
        // The glyphs' space, which the program's UI atlas gives.
        stage.setScene(ReservedTextureAtlas(MpTexture(renderer.textureManager, 256, 256, 4, ByteArray(256 * 256 * 4), 2), GlTestStage.atlas("reserved 0 0 2 2"), 0))
        val textures = stage.textureRepo.rootTask
        textures.start()
        awaitMain { renderer.onDrawFrame(null); textures.isFinished }
        model.moment.refresh()
        setWind(wind)
        context = LandscapeContext()
        context.container = Container().also { stage.addChild(it) }
        context.renderer = renderer
        context.momentModel = model
        if (id == null) {
            landscape = TestVillage()
            landscape.setup(context, LandscapeInfo("village"))
            val init = landscape.createInitTask()
            init.start()
            awaitMain { renderer.onDrawFrame(null); init.isFinished }
            context.landscape = landscape
        } else {
            // The program's way: the landscape registered under the id, with its info.
            val load = LandscapeClassLoadTask(context, id)
            load.start()
            awaitMain { renderer.onDrawFrame(null); load.isFinished }
            check(load.isSuccess) { "load failed, ${load.error}" }
            landscape = load.landscape
        }
        view.setSize(480f, 360f)
        frames(1)
    }

    val view: LandscapeView get() = landscape.getView()

    fun frames(count: Int, ms: Long = 100) = repeat(count) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        renderer.onDrawFrame(null)
    }

    /**
     * London's current weather: the wind's speed.
     */
    fun setWind(speed: Float) = setWeather(""""wind": {"speed": {"value": $speed}}""")

    /**
     * London's current weather: the fields given (as JSON members).
     */
    fun setWeather(fields: String) {
        val record = CurrentWeatherRecord("gn:2643743", "current", "default")
        record.readWeatherJson(JsonUtil.parseObject(
            """{"updateTime": {"value": "${TimeUtils.formatTime(TimeUtils.now())}"}, $fields}"""
        ) as JsonObject)
        WeatherManager.cache.putRecord(WeatherRequest("gn:2643743", "current", null), record, false, true)
        ShadowLooper.idleMainLooper()
    }

    /**
     * The clock moves on to the time (GMT) and the moment follows.
     */
    fun at(gmt: Long) {
        setClock(gmt)
        model.moment.refresh()
        frames(1)
    }

    fun dispose() {
        context.landscape = null
        model.dispose()
    }

    companion object {
        const val MAY_1_NOON = 1_714_564_800_000L
        const val JAN_15_NOON = 1_705_320_000_000L
    }
}
