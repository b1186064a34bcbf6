/*
 * Shared helpers for the landscape tests. RecordingPart logs its phases, keeps the deltas it hears
 * and sums ticker ticks. TestLandscape builds a view from given parts. The functions put a
 * landscape info with a manifest name, build a context on a GL test stage, and create a moment
 * model for London.
 */
package landscape

import c7.TimeUtils
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.GlTestStage
import ui.Container
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.moment.MomentModel

/**
 * A part that writes down the phases it goes through, the context changes it hears and the
 * ticks of the landscape's ticker while started.
 */
class RecordingPart(name: String, private val log: MutableList<String>) : LandscapePart(name) {
    val deltas = ArrayList<LandscapeContextDelta>()
    var ticks = 0L
    /**
     * Each tick adds its value to ticks. The listener is a single instance, so the one added in
     * doStart is the same one removed in onStop.
     */
    private val onTick = EventListener<Long> { ticks += it }

    override fun doInit() { log.add("init $name") }
    override fun doAttach() { log.add("attach $name") }
    override fun doStart() {
        log.add("start $name")
        // The listener is added only in doStart and removed in onStop, so ticks are counted only
        // while the part is started.
        context.ticker.onTick.add(onTick)
    }
    /**
     * Every delta is kept in arrival order; tests read the first and the last.
     */
    override fun onContextChanged(delta: LandscapeContextDelta) { deltas.add(delta) }
    override fun onStop() {
        log.add("stop $name")
        context.ticker.onTick.remove(onTick)
    }
    override fun onRelease() { log.add("detach $name") }
}

/**
 * A landscape of the parts given; its files are in the folder given, when any.
 */
class TestLandscape(private val parts: List<LandscapePart>, private val dir: String? = null) : Landscape() {
    override fun doInit() {
        val view = LandscapeView(this)
        // The view is set before the parts are added to its root.
        setView(view)
        parts.forEach { view.root.add(it) }
    }

    /**
     * Without a folder, the base class's resource folder is used.
     */
    override fun getResourceDir(): String = dir ?: super.getResourceDir()
}

/**
 * The landscape's info as the program keeps it, from a manifest with its name.
 */
fun putInfo(id: String, name: String) {
    // The manifest is read from JSON that holds only the name, and the info is stored under the
    // id.
    LandscapeInfoCollection.put(LandscapeInfo(id).also { it.manifest = LandscapeManifest().apply { deserialize("""{"name": "$name"}""") } })
}

/**
 * A context on the stage: its container there, and, with a model, the moment of London.
 */
fun landscapeContext(gl: GlTestStage, model: MomentModel? = null): LandscapeContext {
    val context = LandscapeContext()
    // The container is put on the stage so that whatever the landscape adds to it is drawn by the
    // stage's renderer.
    context.container = Container().also { gl.stage.addChild(it) }
    context.renderer = gl.renderer
    context.momentModel = model
    return context
}

/**
 * The live moment of London.
 */
fun londonMoment(): MomentModel {
    LocationInfoCollection.put(LocationInfo.fromJson(JsonUtil.parseObject(
        """{"id": "gn:2643743", "name": "London", "latitude": 51.5, "longitude": -0.12, "timeZone": 0}"""
    ) as JsonObject)!!)
    val location = Location(YoModel.locationManager, "test")
    // The location selects the London id whose info was just stored, with time zone 0.
    location.select("gn:2643743")
    return MomentModel(location, "test")
}

/**
 * Milliseconds in an hour, used to move the moment.
 */
const val HOUR = TimeUtils.HOUR_MILLISECONDS
