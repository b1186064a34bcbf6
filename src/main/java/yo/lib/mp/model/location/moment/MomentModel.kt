/*
 * Keeps a Moment together with weather, astronomy and day sub-models for one Location, and reports
 * their changes as a single batched event. Callers and the location listener mark what changed on
 * a shared MomentModelDelta through requestDelta(), which also schedules validate(). validate()
 * then applies the weather, astro and day sub-models in that order, sends the pending delta
 * through onChange and clears it. isEnabled switches the sub-models and the location subscription
 * on or off together, and dispose() takes everything down.
 */
package yo.lib.mp.model.location.moment

import p5.Log
import p5.Platform
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.LoadWaitTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ValidationAction
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.weather.MomentWeather

class MomentModel(location: Location, val name: String) {
    @JvmField
    var onChange = EventDispatcher()
    /**
     * Setting the same value again does nothing; enabling copies the location's time zone into
     * moment only when location.info is known, then subscribes and asks for a full update.
     */
    var isEnabled: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                if (this.location.info != null) {
                    moment.isDeviceTimeZone = this.location.isDeviceTimeZone
                    moment.timeZone = this.location.timeZone
                    moment.update()
                }
            }
            weatherController.isEnabled = value
            astro.isEnabled = value
            day.isEnabled = value
            if (!value) {
                location.onChange.removeEventListener(this.onLocationChange)
            } else {
                location.onChange.addEventListener(this.onLocationChange)
                // Marking all makes the first validation after enabling report a full change
                // instead of a partial one.
                requestDelta().all = true
            }
        }
    @JvmField
    var location: Location
    @JvmField
    val moment = Moment()
    @JvmField
    val momentController: MomentController = MomentController(moment)
    @JvmField
    val weather: MomentWeather = MomentWeather()
    @JvmField
    val weatherController: MomentWeatherController
    @JvmField
    val astro: MomentAstro
    @JvmField
    val day: MomentDay
    private val threadController = Platform.createTaskThread()
    /**
     * Flags gathered since the last validation; null means nothing is pending.
     */
    private var delta: MomentModelDelta? = null
    private var currentEvent: DataEvent? = null
    private val validateAction: ValidationAction

    /**
     * An info or full change syncs the moment's time zone and passes the location delta on; a
     * weather change marks everything. If info is null, it returns early and the weather check is
     * skipped too.
     */
    private val onLocationChange = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val delta = (value as DataEvent).data as LocationDelta
            if (delta.all || delta.info) {
                if (location.info == null) {
                    return
                }
                moment.isDeviceTimeZone = location.isDeviceTimeZone
                moment.timeZone = location.timeZone
                moment.update()
                requestDelta().location = delta
            }
            if (delta.weather != null) {
                requestDelta().all = true
            }
        }
    }

    private var mainWeatherCacheWaitTask: LoadWaitTask? = null

    private var uin: Long = 0

    init {
        // The counter is raised before use, so the first model gets uin 1.
        ourCounter += 1
        uin = ourCounter
        // validateAction and location must be set before isEnabled = true below, because the
        // setter reads location and calls requestDelta(), which schedules validateAction.
        this.validateAction = ValidationAction(::validate, "MomentModel.validate(), name=$name, uin=$uin")
        this.location = location
        this.weatherController = MomentWeatherController(this, weather)
        this.astro = MomentAstro(this)
        this.day = MomentDay(this)
        this.isEnabled = true
    }

    /**
     * Only one cache wait may be pending at a time, and a second call throws. When the wait
     * finishes, OnFinish applies the model, runs the callback and clears the field.
     */
    private fun afterCacheLoading(callback: () -> Unit) {
        Platform.getMainThread().start()
        if (this.mainWeatherCacheWaitTask != null) {
            throw IllegalStateException("mainWeatherCacheWaitTask is NOT null unexpectedly")
        }
        val task = LoadWaitTask(this.location.weather.weatherCacheLoadWatcher)
        task.setOnFinishCallbackFun(OnFinish(callback))
        this.mainWeatherCacheWaitTask = task
        task.start()
    }

    internal fun validate() {
        if (threadController != Platform.createTaskThread()) {
            Log.warning("Thread mismatch")
        }
        weatherController.apply()
        astro.apply()
        day.apply()
        val delta = delta
        // The sub-models have already been applied at this point, but with no delta no event is
        // sent.
        if (delta == null) {
            Log.warning("MomentModel.validate(), delta is null, uin=" + this.uin)
            return
        }
        val event = DataEvent(rs.lib.mp.event.Event.defaultType, delta)
        currentEvent = event
        // The delta is cleared before dispatch, so a listener that calls requestDelta() gets a new
        // delta and a new validation instead of changing the one being sent.
        this.delta = null
        this.onChange.dispatchEvent(event)
    }

    fun apply() {
        // This only invalidates the action and creates no delta, so validate() would log the
        // null-delta warning unless something has requested one.
        this.validateAction.invalidate()
    }

    fun dispose() {
        this.mainWeatherCacheWaitTask?.cancel()
        this.mainWeatherCacheWaitTask = null
        onChange.removeAllListeners()
        // Disabling removes the location listener, and the cancel below drops any validation that
        // is still scheduled before the sub-models are disposed.
        isEnabled = false
        this.validateAction.cancel()
        this.validateAction.dispose()
        momentController.dispose()
        weatherController.dispose()
        weather.dispose()
        astro.dispose()
        day.dispose()
    }

    fun invalidateAll() {
        requestDelta().all = true
    }

    fun isNight(): Boolean {
        return astro.isNight()
    }

    /**
     * Until validate() runs, every call returns the same delta, so flags from several callers are
     * merged into one event.
     */
    fun requestDelta(): MomentModelDelta {
        this.location.threadController.start()
        var delta = this.delta
        if (delta == null) {
            delta = MomentModelDelta()
            this.delta = delta
        }
        this.validateAction.schedule()
        return delta
    }

    private inner class OnFinish(private val callback: () -> Unit) : (TaskEvent) -> Unit {
        override fun invoke(e: TaskEvent) {
            // A cancelled wait skips the callback; dispose() has already cleared the field.
            if (e.task.isCancelled) return
            this@MomentModel.apply()
            callback()
            this@MomentModel.mainWeatherCacheWaitTask = null
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Moment...\n")
        sb.append(moment.toString())
        sb.append("\n")
        sb.append("MomentWeather...\n")
        sb.append(weather.toString())
        sb.append("\n")
        return sb.toString()
    }

    companion object {
        const val MIN_ICE_TEMPERATURE = -10f
        const val MAX_ICE_TEMPERATURE = -2f
        private var ourCounter = 0L
    }
}
