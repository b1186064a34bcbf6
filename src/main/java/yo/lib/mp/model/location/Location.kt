/*
 * Tracks which place one shown location points at and announces its changes. select resolves the
 * id through LocationManager and makes sure the place's info is in LocationInfoCollection,
 * starting a download task when it is not. switchTo then takes that info and dispatches a
 * LocationDelta; only the latest select's task may complete a switch. Changes of the current
 * LocationInfo, and the manager's changes of the home, are relayed through listeners this object
 * adds, and dispose removes them. Every announcement goes through dispatchDelta, which drops it
 * while the info does not match the resolved place.
 */
package yo.lib.mp.model.location

import c7.TimeUtils
import p5.Log
import p5.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcherEvent
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.location.weather.LocationWeather
import yo.lib.mp.model.location.weather.LocationWeatherDelta

/**
 * A location that the program shows: the id it was given (e.g. "#home"), the place that id
 * resolves to with its info, and its weather. Changes are dispatched on [onChange] as an event
 * whose data is a [LocationDelta].
 */
class Location(@JvmField val locationManager: LocationManager, val name: String) {
    @JvmField
    val onChange = EventDispatcher()

    val threadController: ThreadController = Platform.getMainThreadController()

    var id: String? = null
        private set

    var resolvedId: String? = null
        private set

    val mainResolvedId: String?
        get() = resolvedId

    var info: LocationInfo? = null
        private set(value) {
            // Moves onInfoChange from the old info to the new one, so only the current place's
            // info is relayed; setting null detaches it.
            field?.onChange?.remove(onInfoChange)
            field = value
            value?.onChange?.add(onInfoChange)
        }

    @JvmField
    val weather = LocationWeather(this)

    private var infoTask: Task? = null

    /**
     * Relays an info change as a delta with only info set; it still has to pass dispatchDelta's
     * check.
     */
    private val onInfoChange = { _: Event ->
        dispatchDelta(LocationDelta().apply { info = true })
    }

    /**
     * The location of the home follows the manager's change of the home's place.
     */
    private val onManagerChange = { _: Event ->
        if (id == LocationId.HOME && locationManager.resolveHomeId() != resolvedId) select(LocationId.HOME, true)
    }

    init {
        // Stays added for the object's lifetime; dispose removes it.
        locationManager.onChange.add(onManagerChange)
    }

    /**
     * True for "#home" with geo-location on, even when no geo position is known yet and the fixed
     * home is in use.
     */
    val isGeoLocation: Boolean
        get() = id == LocationId.HOME && locationManager.isGeoLocationEnabled

    /**
     * A location that names no place yet.
     */
    val isStubLocation: Boolean
        get() = resolvedId == null

    /**
     * True until the place's info tells its time zone.
     */
    val isDeviceTimeZone: Boolean
        get() = info == null

    /**
     * Offset from GMT in hours.
     */
    val timeZone: Float
        get() = info?.timeZone ?: (java.util.TimeZone.getDefault().getOffset(TimeUtils.now()) / TimeUtils.HOUR_MILLISECONDS.toFloat())

    /**
     * Null until the info is known.
     */
    val earthPosition: EarthPosition?
        get() = info?.earthPosition

    /**
     * Throws IllegalStateException naming the id while info is null.
     */
    fun requireInfo(): LocationInfo = checkNotNull(info) { "info is null, id=$id" }

    fun resolveCityInfo(): LocationInfo? = info

    /**
     * Switches to the location of the id: takes its info (downloading it when unknown), reads
     * its cached weather, and announces the switch once the info is known. A place whose info
     * can't be had is reported, and nothing is announced about it.
     */
    fun select(id: String) = select(id, false)

    private fun select(id: String, home: Boolean) {
        threadController.assertThread()
        val oldTask = infoTask
        // Cleared before cancel, so if cancelling finishes the old task, its callback sees a task
        // that is no longer current and does nothing.
        infoTask = null
        oldTask?.cancel()
        this.id = id
        val resolvedId = locationManager.resolveId(id)
        // A null result, such as "#home" with no home set, makes a stub location.
        this.resolvedId = resolvedId
        weather.onLocationSwitch()
        // A stub or an already known place switches at once; only an unknown place waits for a
        // download.
        if (resolvedId == null || LocationInfoCollection.getOrNull(resolvedId) != null) {
            switchTo(home)
            return
        }
        val task = locationManager.requestInfo(resolvedId)
        infoTask = task
        // The callback ignores a task that a later select replaced, so a slow download cannot
        // switch back to an old place.
        task.onFinishSignal.add { e: TaskEvent ->
            if (infoTask !== e.task) return@add
            infoTask = null
            if (e.task.error != null) {
                // On error no switch is announced. info keeps the previous place, so dispatchDelta
                // drops deltas until a later select succeeds.
                Log.w("Location.select(), info not loaded, id=$resolvedId, error=${e.task.error}")
                return@add
            }
            switchTo(home)
        }
        task.start()
    }

    /**
     * Takes the place's info and announces the switch, with the place's weather; a new place of
     * the home also loads its weather.
     */
    private fun switchTo(home: Boolean) {
        // Null for a stub location.
        info = LocationInfoCollection.getOrNull(resolvedId)
        dispatchDelta(LocationDelta().apply {
            // A switch marks everything as changed, including the current weather and the
            // forecast.
            all = true
            switched = true
            this.home = home
            weather = LocationWeatherDelta().apply {
                current = true
                forecast = true
            }
        })
        // Only a switch caused by the home's change loads weather here; the public select passes
        // false.
        if (home) weather.loadWeather(false, 0L, false)
    }

    /**
     * Announces the change; nothing is announced about a place whose info is not known yet.
     */
    fun dispatchDelta(delta: LocationDelta) {
        // For example, after select("gn:2") with "gn:1" still as info, every delta is dropped. A
        // stub, whose resolvedId is null, always dispatches.
        if (resolvedId != null && info?.id != resolvedId) return
        onChange.dispatch(EventDispatcherEvent(Event.defaultType, delta))
    }

    fun dispose() {
        // Undoes what init and the info setter added: the manager listener goes, the running task
        // is cancelled, the info listener is detached and all own listeners are removed.
        locationManager.onChange.remove(onManagerChange)
        infoTask?.cancel()
        info = null
        weather.dispose()
        onChange.removeAllListeners()
    }

    override fun toString(): String = "Location(name=$name, id=$id, resolvedId=$resolvedId, info=$info)"
}
