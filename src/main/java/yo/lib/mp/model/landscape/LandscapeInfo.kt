/*
 * Holds the program's record of each landscape and announces its changes. A LandscapeInfo builds
 * one LandscapeViewInfo per view of its manifest and collects its changes in a delta made on
 * demand. Callers mark changes through requestDelta and then call apply, which dispatches the
 * delta once on onChange; for the info kept in LandscapeInfoCollection, apply also writes
 * customJson to the options. LandscapeInfoCollection is the one map of these infos by id, and it
 * restores customJson from the options when an info is put. syncToMainInfo lets a separate copy
 * catch up with the collection's info, first loading a manifest from disk or assets when the
 * collection has none.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.options.YoOptions

/**
 * A landscape known to the program: its id (a URL on the landscape server, or a local one), its
 * manifest and views, and the program's own data about it (customJson). Changes are announced
 * by apply() with a [LandscapeInfoDelta].
 */
class LandscapeInfo(val id: String) {
    @JvmField
    val onChange = EventDispatcher()

    var manifest: LandscapeManifest = LandscapeManifest()
        set(value) {
            // Every new manifest rebuilds the views, so earlier LandscapeViewInfo objects go
            // stale, and it marks the manifest as changed. Nothing is announced until apply().
            field = value
            buildViews()
            requestDelta().manifest = true
        }

    private var views: List<LandscapeViewInfo> = emptyList()

    var customJson: JsonObject? = null

    /**
     * The landscape must be loaded again (its files changed).
     */
    var reloadPending = false

    private var delta: LandscapeInfoDelta? = null

    init {
        // A property initializer does not run the manifest setter, so the views of the empty
        // default manifest are built here.
        buildViews()
    }

    private fun buildViews() {
        views = manifest.views.map { LandscapeViewInfo(this, it) }
    }

    /**
     * Needs at least one view: on a manifest without views the index access throws.
     */
    val defaultView: LandscapeViewInfo
        get() = views[0]

    fun getViews(): List<LandscapeViewInfo> = views

    /**
     * The info that the program keeps in its collection for this id.
     */
    val mainInfo: LandscapeInfo
        get() = LandscapeInfoCollection.getOrNull(id) ?: this

    /**
     * A task that brings this info in line with the main info, the one that the program keeps
     * for the id: it takes the main info's manifest and custom data. When the program keeps none
     * yet, the main info is made from the manifest in the landscape's download folder first, or,
     * for a native landscape (an id without a scheme, such as "com.landscape.town"), from the
     * manifest among the program's assets (landscape/<name>).
     */
    fun syncToMainInfo(): Task = object : CompositeTask() {
        override fun doInit() {
            // When the collection already has the id, no load is added and doFinish only copies
            // from it.
            if (LandscapeInfoCollection.getOrNull(id) != null) return
            val url = if (id.contains("://")) "file://" + YoModel.landscapeRepo.getDownloadDir(id) else "assets://landscape/" + AppdataServer.resolveNativeLandscapePath(id)
            val load = LandscapeManifestDiskLoadTask(url)
            load.setOnFinishCallbackFun {
                val loaded = load.result
                // A load without a result leaves the collection without the id, so doFinish then
                // copies nothing.
                if (loaded != null) LandscapeInfoCollection.put(LandscapeInfo(id).also { it.manifest = loaded })
            }
            add(load)
        }

        override fun doFinish(e: TaskEvent) {
            val main = LandscapeInfoCollection.getOrNull(id)
            // Copies only on success and never onto the main info itself. The manifest setter
            // marks a delta, so the caller still has to call apply() for the change to be
            // announced.
            if (isSuccess && main != null && main !== this@LandscapeInfo) {
                manifest = main.manifest
                customJson = main.customJson
            }
        }
    }

    /**
     * Returns the same delta until apply() takes it, so several changes merge into one event.
     */
    fun requestDelta(): LandscapeInfoDelta = delta ?: LandscapeInfoDelta().also { delta = it }

    /**
     * Commits the changes: the main info keeps its custom data for the next start, and the
     * changes requested through [requestDelta] are announced.
     */
    fun apply() {
        // Only the info kept in the collection writes its custom data, so a detached copy never
        // overwrites the stored data. The write happens even when no change was requested.
        if (LandscapeInfoCollection.getOrNull(id) === this) LandscapeInfoCollection.keepCustomJson(this)
        // With no requested change, nothing is dispatched.
        val d = delta ?: return
        // Cleared before the dispatch, so a listener that asks for a delta starts a new one.
        delta = null
        onChange.dispatch(DataEvent(Event.defaultType, d))
    }

    override fun toString(): String = "LandscapeInfo($id, name=${manifest.name})"
}

/**
 * The infos that the program keeps, by id. Their custom data is kept in the options
 * ([CUSTOM_PATH], by id) and given back to the info of the id put here after a restart.
 */
object LandscapeInfoCollection {
    private const val CUSTOM_PATH = "landscape/custom"
    private val infos = HashMap<String, LandscapeInfo>()

    /**
     * A null id gives null without a lookup.
     */
    fun getOrNull(id: String?): LandscapeInfo? = id?.let { infos[it] }

    /**
     * Throws IllegalStateException naming the id when the id is absent.
     */
    fun get(id: String): LandscapeInfo = checkNotNull(infos[id]) { "LandscapeInfo missing, id=$id" }

    fun put(info: LandscapeInfo) {
        // Replaces any info already kept under the id.
        infos[info.id] = info
        // Custom data from the options is taken only when the info brings none, so data already
        // set on the info wins.
        if (info.customJson == null) info.customJson = YoOptions.getObject(CUSTOM_PATH)?.get(info.id) as? JsonObject
    }

    /**
     * Keeps the info's custom data in the options for the next start.
     */
    fun keepCustomJson(info: LandscapeInfo) {
        // Reads the whole stored map, changes one entry and writes it all back, so other ids keep
        // their data.
        val kept = YoOptions.getObject(CUSTOM_PATH).orEmpty().toMutableMap()
        // A null customJson removes the id's entry instead of storing a null.
        info.customJson?.let { kept[info.id] = it } ?: kept.remove(info.id)
        YoOptions.putElement(CUSTOM_PATH, JsonObject(kept))
    }

    fun clear() {
        // Only the in-memory map is emptied; the custom data in the options stays.
        infos.clear()
    }
}
