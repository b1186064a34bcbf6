/*
 * Rotates a "random landscape" once per switch period: it tracks the current landscape id, a
 * downloaded next id, and the local time at which next replaces current. The current landscape
 * must be marked seen through seeCurrent before any switch; updateSwitch then either switches at
 * once or arms switchTimer, whose tick calls switchLandscape. switchLandscape moves current into a
 * seven-entry history, promotes next, picks the next switch time and asks for another download,
 * and onNextReady feeds the downloaded id back in. State is persisted through readJson/writeJson
 * on the landscape options, and persisted fields notify the manager through invalidate only after
 * the first readJson.
 */
package yo.lib.mp.model.landscape

import c7.TimeUtils
import time.Timer
import p5.Debug
import p5.Log
import p5.Platform
import rs.lib.mp.event.DispatchEvent
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel
import logging.Logger
import random.RandomSource
import device.ChatLauncher
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Suppress("PrivatePropertyName")
open class RandomLandscapeController(private var manager: LandscapeManager) {
    private val onTickSwitch: EventListener<Timer>

    private var _counter: Long = 0L
    /**
     * The persisted fields use the same setter pattern: an unchanged value is ignored, and
     * invalidate runs only once initialised is true.
     */
    var counter: Long
        get() = _counter
        set(value) {
            if(_counter == value) return
            _counter = value
            if (initialised) manager.invalidate()
        }

    val onSwitch = DispatchEvent()

    /**
     * true if current landscape was seen.
     */
    private var _currentSeen: Boolean = false
    private var currentSeen: Boolean
        get() = _currentSeen
        set(value) {
            if(_currentSeen == value) return
            _currentSeen = value
            if (initialised) manager.invalidate()
        }

    /**
     * The delay argument is not used here; each call starts a new manifest download task, and
     * subclasses may override this.
     */
    open fun doScheduleNextDownload(nextLoadDelayMs: Long) {
        val job = DownloadRandomLandscapeManifestTask()
        job.start()
    }

    var nextId: String? = null
        set(value) {
            if (field == value) return
            field = value
            if (initialised) manager.invalidate()
        }

    /**
     * Set inside readJson, so assignments made before the options are read do not invalidate the
     * manager.
     */
    private var initialised = false

    /**
     * Countdown timer to switch to a next enabled landscape and download another one.
     */
    private val switchTimer = Timer(24 * 60 * 60 * 1000L, 1)

    /**
     * Next landscape data download GMT epoch
     */
    private var nextLoadGmt: Long = 0L

    /**
     * Local time until next landscape switch
     */
    private var switchLocalTime: Long = 0L
        set(value) {
            if (field == value) return
            // reset counter if landscape switch day changes
            if (TimeUtils.getCalendarDay(field) != TimeUtils.getCalendarDay(value)) {
                todayLandscapeDownloadCount = 0L
            }
            field = value
            if (initialised) manager.invalidate()
        }

    /**
     * Delay in milliseconds before switching landscape
     */
    private var landscapeSwitchDelayMs = 24 * 60 * 60 * 1000L

    /**
     * Number of landscape downloads on the current switch day.
     * Saved with the options and reset when the switch day changes.
     */
    private var todayLandscapeDownloadCount: Long = 0L
        set(value) {
            if (field == value) return
            field = value
            if (initialised) manager.invalidate()
        }

    /**
     * Holds recent previous landscape ids, oldest first, and switchLandscape keeps it to seven
     * entries.
     */
    val historyList = ArrayList<String>(7)


    /**
     * Initial current landscape id.
     */
    private val defaultCurrentId = "http://landscape." + YoModel.getRootDomain() + ("/l/2469")


    var currentId = defaultCurrentId
        set(value) {
            if (field == value) return
            field = value
            if (initialised) manager.invalidate()
        }

    /**
     * In development the switch period drops from one day to one minute, which also shortens the
     * tick's download jitter and the rounding in findNextSwitchLocalTime.
     */
    init {
        if (Debug.development) {
            landscapeSwitchDelayMs = 60000L // 1 min
        }

        onTickSwitch = object : EventListener<Timer> {
            override fun onEvent(value: Timer) {
                Log.i("RandomLandscapeController.onTickSwitch()")
                // With no next landscape downloaded there is nothing to switch to, so the tick is
                // ignored.
                if (nextId == null) {
                    Log.i("RandomLandscapeController, nextId is null, skipped")
                    return
                }
                // Picks a random download delay so downloads are spread out: up to two hours
                // normally, or up to 60000 / 12 = 5000 ms in development. switchLandscape reads
                // nextLoadGmt back through computeNextLoadDelayMs.
                val nextLoadDelayMs = ((if (Debug.development) landscapeSwitchDelayMs / 12 else 2 * 60 * 60 * 1000L) * RandomSource.nextDouble()).toLong()
                Log.i("RandomLandscapeController.onTickSwitch(), nextLoadDelayMs=" + nextLoadDelayMs)
                nextLoadGmt = TimeUtils.getGmtNow() + nextLoadDelayMs
                switchLandscape()
            }

        }

    }


    /**
     * Returns how long to wait before the next download, based on nextLoadGmt: 0 when the chat
     * launcher is running, when nextLoadGmt is NaN, or when that time has passed. A wait longer
     * than one day is reported and replaced with landscapeSwitchDelayMs.
     */
    private fun computeNextLoadDelayMs(): Long {
        if (ChatLauncher.isRunning()) {
            return 0L
        }
        if (TimeUtils.isNaN(nextLoadGmt)) {
            return 0L
        }
        var nowGmt = TimeUtils.getGmtNow()
        var d = nextLoadGmt - nowGmt
        if (d < 0) {
            return 0L
        }
        if (d > 86400000L) {
            // we do not want to allow delays larger than a day
            Logger.putParam("delayMs", d)
            Logger.reportError(IllegalStateException("delay exceeds a day, replaced with regular delay"))
            return landscapeSwitchDelayMs
        }
        return d
    }

    /**
     * Rounds up to the next whole multiple of the switch period, always strictly later than now.
     * For example, with a 60000 ms period, localNow 125000 gives (185000 / 60000) * 60000 =
     * 180000, and localNow 120000 gives 180000 rather than 120000.
     */
    private fun findNextSwitchLocalTime(): Long {
        val localNow: Long = TimeUtils.getLocalNow()
        val result = (localNow + landscapeSwitchDelayMs) / landscapeSwitchDelayMs * landscapeSwitchDelayMs
        Log.i("findNextSwitchLocalTime(), localNow=" + TimeUtils.formatForLog(localNow) + ", result=" + TimeUtils.formatForLog(result) + ", landscapeSwitchDelayMs=" + landscapeSwitchDelayMs)
        return result
    }


    /**
     * Ids are rebuilt from scratch; entries without an id are skipped, and a missing history array
     * leaves the list empty.
     */
    private fun readHistory(o: JsonObject) {
        historyList.clear()
        val list = rs.lib.mp.json.JsonUtil.getArray(o, "history")
                ?: return
        for (element in list) {
            val id = rs.lib.mp.json.JsonUtil.getString(element, "id")
            if (id != null) historyList.add(id)
        }
    }

    /**
     * currentId, currentSeen and nextId are assigned before initialised becomes true, so they do
     * not invalidate the manager. The remaining fields are assigned after it and do invalidate
     * when their values change.
     */
    private fun readJson(obj: JsonObject) {
        var o = rs.lib.mp.json.JsonUtil.getObject(obj, "current")
        if (o != null) {
            // A "current" object without an id is treated as corrupt options and fails the read.
            currentId = rs.lib.mp.json.JsonUtil.getString(o, "id")
                    ?: throw IllegalStateException("current id is null");
            currentSeen = rs.lib.mp.json.JsonUtil.getBoolean(o, "seen", false);
        }
        nextId = null;
        o = rs.lib.mp.json.JsonUtil.getObject(obj, "next");
        if (o != null) {
            nextId = rs.lib.mp.json.JsonUtil.getString(o, "id")
        }
        initialised = true;
        counter = rs.lib.mp.json.JsonUtil.getLong(obj, "counter", 0L)
        switchLocalTime = TimeUtils.parseLocalTime(rs.lib.mp.json.JsonUtil.getString(obj, "switchLocalTime"))
        // This is read after switchLocalTime, so the saved count wins over the reset that the
        // switchLocalTime setter applies on a day change.
        todayLandscapeDownloadCount = rs.lib.mp.json.JsonUtil.getLong(obj, "todayLandscapeDownloadCount", 0L)
        readHistory(obj);
    }

    fun isCurrentExpired(): Boolean {
        // True once the scheduled switch time lies in the past; a switch at exactly now does not
        // count yet.
        return switchLocalTime - TimeUtils.getLocalNow() < 0
    }


    /**
     * Delays switching to next landscape until seeCurrent() is called.
     * Downloads and enables next landscape if switch time has come.
     *
     * @return landscape to show
     */
    fun seeCurrent(): String {
        // Callable only on the main thread, where the timer and the manager state are also
        // changed.
        Platform.getMainThreadController().assertThread()
        Log.i("RandomLandscapeController.seeCurrent(), currentId=" + currentId + ", wasSeen=" + currentSeen + ", MpDebug.development=" + Debug.development)

        // Without a next landscape, a download is requested now so that one is ready by switch
        // time.
        if (nextId == null) {
            var nextLoadDelayMs = computeNextLoadDelayMs()
            Log.i("RandomLandscapeController.seeCurrent() before scheduleNextDownloadWorker() because nextId is null, nextLoadDelaySec=" + nextLoadDelayMs / 1000f)
            doScheduleNextDownload(nextLoadDelayMs)
        }
        // The first view of a landscape starts its countdown: with no switch time set yet, the
        // next period boundary is chosen.
        if (!currentSeen) {
            currentSeen = true
            if (TimeUtils.isNaN(switchLocalTime)) {
                switchLocalTime = findNextSwitchLocalTime()
            }
        }
        manager.apply()
        updateSwitch()
        return currentId
    }

    /**
     * Called when a downloaded landscape is ready to become next. The daily counter is for
     * reporting only: outside development a third download on the same switch day is reported, but
     * the id is still accepted.
     */
    fun onNextReady(landscapeId: String) {
        Log.i("RandomLandscapeController.onNextReady(), landscapeId=" + landscapeId)
        nextId = landscapeId
        todayLandscapeDownloadCount = todayLandscapeDownloadCount + 1
        if (!Debug.development && todayLandscapeDownloadCount > 2) {
            Logger.putParam("todayLandscapeDownloadCount", todayLandscapeDownloadCount)
            Logger.reportError(IllegalStateException("Too many landscape downloads today"))
        }
        manager.apply()
        updateSwitch()
    }

    fun readJson() {
        readJson(YoModel.landscapeRepo.getOptionsJson())
    }

    /**
     * Subscribes the timer listener, and arms the timer only when a next landscape already exists;
     * otherwise seeCurrent or onNextReady arm it later.
     */
    fun start() {
        Log.i("RandomLandscapeController.start()")
        switchTimer.onTick.add(onTickSwitch)
        if (nextId == null) return
        updateSwitch()
    }


    /**
     * Both a seen current landscape and a next id are needed. A NaN or past switch time switches
     * immediately, and otherwise the timer is armed for the remaining time, capped at one day.
     */
    private fun updateSwitch() {
        Log.i("RandomLandscapeController.updateSwitch(), switchLocalTime=" + TimeUtils.formatForLog(switchLocalTime) + ", currentSeen=" + currentSeen + ", nextId=" + nextId)
        if (!currentSeen) {
            return
        }
        if (nextId == null) {
            return
        }
        if (TimeUtils.isNaN(switchLocalTime)) {
            Log.i("RandomLandscapeController.updateLandscape() before switchLandscape(), because switchLocalTime is NaN")
            switchLandscape()
            return
        }

        var localNow: Long = TimeUtils.getLocalNow()
        var delta: Long = switchLocalTime - localNow
        if (delta <= 0) {
            Log.i("RandomLandscapeController.updateLandscape() before switchLandscape(), because delta is negative, delta=" + delta)
            switchLandscape()
            return
        }

        if (delta > 86400000L) {
            Logger.reportError(IllegalStateException("delta is longer than 24 hours, rescheduled"));
            delta = 86400000L;
        }

        scheduleSwitch(delta)
    }

    /**
     * The timer is reset before starting so that a countdown already running is restarted with the
     * new delay.
     */
    private fun scheduleSwitch(delta: Long) {
        if (!currentSeen) {
            throw IllegalStateException("current is not seen yet")
        }
        Log.i("RandomLandscapeController scheduleSwitch(), delay.sec=" + delta / 1000f)
        switchTimer.setDelay(delta)
        switchTimer.reset()
        switchTimer.start()
    }


    /**
     * The current entry is written only when it differs from the initial default id, and the next
     * entry only when a next id exists.
     */
    fun writeJson(map: HashMap<String, JsonElement>) {
        if (!currentId.equals(defaultCurrentId)) {
            rs.lib.mp.json.JsonUtil.obtainMap(map, "current").also { m ->
                rs.lib.mp.json.JsonUtil.setString(m, "id", currentId)
                rs.lib.mp.json.JsonUtil.setBoolean(m, "seen", currentSeen, false)
            }
        }
        if (nextId != null) {
            rs.lib.mp.json.JsonUtil.obtainMap(map, "next").also { m ->
                rs.lib.mp.json.JsonUtil.setString(m, "id", nextId)
            }
        }
        rs.lib.mp.json.JsonUtil.setLong(map, "counter", counter)
        rs.lib.mp.json.JsonUtil.setString(map, "switchLocalTime", TimeUtils.formatLocalTime(switchLocalTime))
        rs.lib.mp.json.JsonUtil.setLong(map, "todayLandscapeDownloadCount", todayLandscapeDownloadCount)
        writeHistory(map)
    }

    private fun writeHistory(o: HashMap<String, JsonElement>) {
        val list = ArrayList<JsonElement>()
        for (id in historyList) {
            val m = LinkedHashMap<String, JsonElement>()
            rs.lib.mp.json.JsonUtil.setString(m, "id", id)
            list.add(JsonObject(m))
        }
        rs.lib.mp.json.JsonUtil.setArray(o, "history", JsonArray(list))
    }

    fun switchLandscape() {
        Platform.getMainThreadController().assertThread()
        Log.i("RandomLandscapeController.switchLandscape() selecting " + nextId + ", old=" + currentId)
        if (!currentSeen) {
            throw IllegalStateException("current is not seen yet")
        }
        // Removing before adding moves an id already in history to the end instead of duplicating
        // it; an eighth entry drops the oldest one.
        historyList.remove(currentId)
        historyList.add(currentId)
        if (historyList.size > 7) {
            historyList.removeAt(0)
        }
        if (nextId == null) {
            throw IllegalStateException("nextId is null unexpectedly")
        }
        currentId = nextId!!

        // The new current landscape starts unseen, so the next switch waits for another seeCurrent
        // call.
        counter++
        currentSeen = false

        nextId = null

        // A pending tick from the old countdown must not fire for the new landscape.
        if (switchTimer.isRunning()) {
            switchTimer.stop()
        }

        switchLocalTime = findNextSwitchLocalTime()

        manager.apply()
        Log.i("Before RandomLandscapeController.onSwitch.dispatch()")
        onSwitch.fire()

        // Uses the random nextLoadGmt set by the timer tick, or 0 when no future time is pending.
        doScheduleNextDownload(computeNextLoadDelayMs())
    }


}
