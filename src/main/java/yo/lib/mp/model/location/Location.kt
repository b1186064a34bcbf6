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
            field?.onChange?.remove(onInfoChange)
            field = value
            value?.onChange?.add(onInfoChange)
        }

    @JvmField
    val weather = LocationWeather(this)

    private var infoTask: Task? = null

    private val onInfoChange = { _: Event ->
        dispatchDelta(LocationDelta().apply { info = true })
    }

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

    val earthPosition: EarthPosition?
        get() = info?.earthPosition

    fun requireInfo(): LocationInfo = checkNotNull(info) { "info is null, id=$id" }

    fun resolveCityInfo(): LocationInfo? = info

    /**
     * Switches to the location of the id: takes its info (downloading it when unknown), reads
     * its cached weather, and announces the switch.
     */
    fun select(id: String) {
        threadController.assertThread()
        infoTask?.cancel()
        infoTask = null
        this.id = id
        val resolvedId = locationManager.resolveId(id)
        this.resolvedId = resolvedId
        info = LocationInfoCollection.getOrNull(resolvedId)
        weather.onLocationSwitch()
        dispatchDelta(LocationDelta().apply {
            all = true
            switched = true
        })
        if (resolvedId != null && info == null) {
            val task = locationManager.requestInfo(resolvedId)
            infoTask = task
            task.onFinishSignal.add { e: TaskEvent ->
                if (infoTask !== e.task) return@add
                infoTask = null
                if (e.task.error != null) {
                    Log.w("Location.select(), info not loaded, id=$resolvedId, error=${e.task.error}")
                    return@add
                }
                info = LocationInfoCollection.getOrNull(resolvedId)
                dispatchDelta(LocationDelta().apply { this.info = true })
            }
            task.start()
        }
    }

    fun dispatchDelta(delta: LocationDelta) {
        onChange.dispatch(EventDispatcherEvent(Event.defaultType, delta))
    }

    fun dispose() {
        infoTask?.cancel()
        info = null
        weather.dispose()
        onChange.removeAllListeners()
    }

    override fun toString(): String = "Location(name=$name, id=$id, resolvedId=$resolvedId, info=$info)"
}
