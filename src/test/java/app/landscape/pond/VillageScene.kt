/*
 * Loads the village landscape outside any screen for tests. The constructor sets the clock, starts
 * a renderer on a WeatherStage, loads the shared textures, sets London's wind and the info's
 * custom values, runs the landscape load task to completion, and sizes the view. frames and until
 * then advance the main looper and draw. setWind, setWeather and at change weather and time
 * between frames. Every instance is kept in a shared list until dispose, so disposeAll can clear
 * up after each test.
 */
package app.landscape.pond

import app.weather.WeatherStage
import c7.TimeUtils
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import landscape.LandscapeClassLoadTask
import landscape.LandscapeContext
import landscape.LandscapeRegistry
import landscape.LandscapeView
import landscape.londonMoment
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import p5.Platform
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.GlTestStage
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.ReservedTextureAtlas
import ui.Container
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import yo.lib.mp.model.awaitMain
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.setClock
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord

/**
 * The program's village, loaded as the home screen loads the landscape of its id, on a stage of the program's kind
 * with the shared weather textures loaded and room for glyphs, in a 480 by 360 view at London's moment (GMT given,
 * 1 May 2024 noon by default), with the wind given (metres a second) and the info's custom values.
 * The simulated clock runs only forwards: a test makes its villages in the order of their times.
 */
class VillageScene(gmt: Long = MAY_1_NOON, wind: Float = 0f, custom: Map<String, JsonElement> = emptyMap()) {
    /**
     * Kotlin runs property initializers and init blocks top to bottom, which places this step
     * ahead of model below.
     */
    init {
        // Before the moment is made, which starts at the clock's time.
        setClock(gmt)
    }

    val renderer = MpPixiRenderer("test")
    val stage = WeatherStage(renderer)
    val model = londonMoment()
    val context = LandscapeContext()
    val village: LandscapeScene

    init {
        // The scene is registered first, so disposeAll reaches it.
        all.add(this)
        Platform.context = RuntimeEnvironment.getApplication()
        renderer.setStage(stage)
        renderer.onSurfaceCreated(null, null)
        // The renderer gets surface events without GL objects, with a 480 by 360 surface to match
        // the view.
        renderer.onSurfaceChanged(null, 480, 360)
        // The glyphs' space, which the program's UI atlas gives.
        stage.setScene(ReservedTextureAtlas(MpTexture(renderer.textureManager, 256, 256, 4, ByteArray(256 * 256 * 4), 2), GlTestStage.atlas("reserved 0 0 2 2"), 0))
        val textures = stage.textureRepo.rootTask
        textures.start()
        // Each wait step draws a frame, so the texture task can progress on the main thread.
        awaitMain { renderer.onDrawFrame(null); textures.isFinished }
        model.moment.refresh()
        // The wind is set before loading, so the village starts in it.
        setWind(wind)
        LandscapeRegistry.findLandscapeFactory(Village.id)
        // An empty map stores null, meaning no custom values; dispose clears it again.
        LandscapeInfoCollection.get(Village.id).customJson = if (custom.isEmpty()) null else JsonObject(custom)
        context.container = Container().also { stage.addChild(it) }
        context.renderer = renderer
        context.momentModel = model
        val load = LandscapeClassLoadTask(context, Village.id)
        load.start()
        awaitMain { renderer.onDrawFrame(null); load.isFinished }
        // A failed load throws IllegalStateException carrying the task's error.
        check(load.isSuccess) { "load failed, ${load.error}" }
        village = load.landscape as LandscapeScene
        view.setSize(480f, 360f)
        // After the view is sized, one frame is drawn before the constructor returns.
        frames(1)
    }

    /**
     * These are getters, so each read asks the village again.
     */
    val view: LandscapeView get() = village.getView()
    val life: VillageLifePart get() = village.life

    fun actor(name: String): SpineActor? = life.container.getChildByNameOrNull(name) as? SpineActor

    /**
     * Each frame first advances the main looper by ms and runs what is due, then draws; with the
     * default 100 ms, frames(600) is a simulated minute.
     */
    fun frames(count: Int, ms: Long = 100) = repeat(count) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        renderer.onDrawFrame(null)
    }

    /**
     * Runs frames [frameMs] apart until the condition holds, at most for the seconds given.
     */
    fun until(seconds: Int, frameMs: Long = 250, condition: () -> Boolean) {
        // The number of frames allowed is seconds × 1000 / frameMs; for example until(5) gives 20,
        // and until(300, 500) gives 600.
        var left = seconds * 1000 / frameMs
        while (!condition()) {
            // The condition is tested before each frame, so a condition that already holds draws
            // none; when the allowance runs out, check throws.
            check(left-- > 0) { "not within $seconds s" }
            frames(1, frameMs)
        }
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
        // Idling runs queued main-thread work, so weather listeners have reacted before the call
        // returns.
        ShadowLooper.idleMainLooper()
    }

    /**
     * The clock moves on to the time (GMT) and the moment follows.
     */
    fun at(gmt: Long) {
        // Order matters: the clock is moved first, then the moment re-reads it, then a frame shows
        // it.
        setClock(gmt)
        model.moment.refresh()
        frames(1)
    }

    /**
     * Another landscape in its place: the village goes with its actors and their scripts; its
     * info's custom values go.
     */
    fun dispose() {
        // A second call finds the scene gone from the list and does nothing.
        if (!all.remove(this)) return
        context.landscape = null
        model.dispose()
        LandscapeInfoCollection.get(Village.id).customJson = null
    }

    companion object {
        const val MAY_1_NOON = 1_714_564_800_000L
        const val JAN_15_NOON = 1_705_320_000_000L
        const val JULY_15_NOON = 1_721_044_800_000L
        /**
         * The list is shared by every test in the process until each scene is disposed.
         */
        private val all = ArrayList<VillageScene>()

        /**
         * Disposes the villages left, so that none ticks on in a later test.
         */
        fun disposeAll() = all.toList().forEach { it.dispose() }
    }
}
