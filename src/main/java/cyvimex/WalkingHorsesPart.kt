/*
 * Runs a landscape part that loads up to two animated animal sources from texture atlases and
 * walks horse children across a list of walk areas. doInit creates the atlas tasks, and
 * loadHorseSource turns a finished atlas into a HorseSource cached in horseSources. doStart copies
 * those into loadedSources, which is what spawning reads. If the first slot is still empty at
 * start, a delayed preload fills it later and re-checks the spawn timer. updateTimerState decides
 * whether updateTimer should run, and outside test mode each tick spawns one more horse until the
 * area-dependent maximum is reached, while winter removes all horses and keeps the timer stopped.
 */
package cyvimex

import horse.HorseActor
import landscape.LandscapeContextDelta
import p5.Debug
import p5.Log
import device.ChatLauncher
import landscape.LandscapePart
import logging.Logger
import randomutil.RandomUtils
import movie.HorseSource
import random.RandomSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ScreenDensity
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.ParallelTask
import rs.lib.mp.task.Task
import time.Timer

open class WalkingHorsesPart(name: String?, soundUrl: String? = null) : LandscapePart(name, soundUrl) {
    /**
     * Walk areas used for spawning; spawnHorse and updateTimerState read it, so it must be
     * assigned before the part starts.
     */
    lateinit var areas: ArrayList<WalkArea>
    /**
     * Counts Marfa spawns; while it is exactly 1, the random branch in spawnHorse cannot choose
     * Marfa again.
     */
    private var marfaSpawnCount = 0
    /**
     * Counts Millie-role spawns; the second one gets the alternate name and color.
     */
    private var millieSpawnCount = 0
    private var loadedRoleCount = 0
    private lateinit var rolesLoadedTask: ParallelTask
    private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>
    /**
     * Sources built from the atlases by HorseSourceReadyCallback, cached per index and disposed in
     * doDispose.
     */
    private lateinit var horseSources: Array<HorseSource?>
    /**
     * Divided by the texture scale in addHorsePart to get each horse's display scale.
     */
    var horseScale = 1f

    init {
        setDistance(1000f)
    }

    /**
     * Sources this run spawns from, filled in doStart or by the preload callback; index 0 is the
     * Millie role and index 1 the Marfa role.
     */
    private val loadedSources = arrayOfNulls<HorseSource>(2)

    private fun isNotWinter(): Boolean = getContext().getSeasonInfo().seasonId != "winter"
    private fun hasSources(): Boolean = loadedSources[0] != null || loadedSources[1] != null
    /**
     * Used only by doLoad; it counts two callbacks whether or not a source arrived, and then
     * finishes rolesLoadedTask.
     */
    private val rolesLoadedCallback = object : HorseSource.HorseSourceCallback {
        override fun onReady(source: HorseSource?) {
            loadedRoleCount++
            if (loadedRoleCount == 2) {
                rolesLoadedTask.done()
            }
        }
    }

    /**
     * Role index waiting for the delayed preload, or -1 when none is pending.
     */
    private var roleToPreload = -1
    private val spawnTimer = Timer(1000L, 1)

    private val updateTimer = Timer(1000L, 1)

    private fun createAtlasTasks() {
        // Index 3 is used at 240 dpi or more, otherwise -1; addHorsePart reads the resulting
        // resolution index back from the frames to correct the scale.
        val scaleIndex = if (ChatLauncher.getDpi() >= 240) 3 else -1
        horseAtlasTasks = Array<TextureAtlasLoadTask?>(2) { null }
        horseSources = Array<HorseSource?>(2) { null }

        fun createTask(pathPrefix: String, index: Int): TextureAtlasLoadTask {
            val task = TextureAtlasLoadTask(getRenderer(), pathPrefix, 2)
            task.resolutionIndex = scaleIndex
            horseAtlasTasks[index] = task
            return task
        }

        // Slot 0 loads the horse atlas and slot 1 the cow atlas; loadHorseSource and doDispose use
        // the same indexes.
        createTask("landscape/share/animal/horse", 0)
        createTask("landscape/share/animal/cow", 1)
    }

    private class HorseSourceReadyCallback(
        private val callback: HorseSource.HorseSourceCallback,
        private val part: WalkingHorsesPart,
        private val idx: Int,
    ) : TextureAtlasLoadTask.Callback {
        override fun onAtlasReady(atlas: TextureAtlas?) {
            // A failed atlas still calls back with null, so the callers' counters and waits can
            // continue.
            if (atlas == null) {
                callback.onReady(null)
                return
            }
            val source = HorseActor.createTracks(idx, atlas)
            part.horseSources[idx] = source
            callback.onReady(part.horseSources[idx])
        }
    }

    private class AtlasFinishListener(
        private val task: TextureAtlasLoadTask,
        private val part: WalkingHorsesPart,
        private val idx: Int,
        private val callback: HorseSource.HorseSourceCallback,
    ) : EventListener<Event> {
        override fun onEvent(value: Event) {
            // Detaches itself first, so one finished load builds the source only once for this
            // callback.
            task.onFinishSignal.remove(this)
            part.loadSourceFromTask(idx, task, callback)
        }
    }

    private fun loadSourceFromTask(
        index: Int,
        task: TextureAtlasLoadTask,
        callback: HorseSource.HorseSourceCallback,
    ) {
        task.load(HorseSourceReadyCallback(callback, this, index))
    }

    private val ignitePreloadListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            if (roleToPreload == -1) {
                Log.warn("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
                return
            }
            // Fires once the spawn timer ticks after doStart and loads the pending role into
            // loadedSources.
            loadHorseSource(roleToPreload, vectorSourceReadyCallback)
        }
    }

    private val vectorSourceReadyCallback = object : HorseSource.HorseSourceCallback {
        override fun onReady(source: HorseSource?) {
            // A disposed part stores nothing; a null source is ignored as well.
            if (isDisposed) return
            if (source == null) return
            if (roleToPreload == -1) {
                Log.warn("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
                return
            }
            // Fills the slot chosen in doStart. Clearing roleToPreload afterwards makes any later
            // callback a logged no-op.
            this@WalkingHorsesPart.loadedSources[roleToPreload] = source
            roleToPreload = -1
            if (isNotWinter()) {
                updateTimerState()
            }
        }
    }

    private fun kickHorse() {
        val part = spawnHorse()
        part.placeInView()
        part.kick()
    }

    private fun spawnHorse(): CyviMexPart {
        // The first child's area is remembered so that a new horse avoids it when there is a
        // choice.
        val prevArea = if (children.size != 0) (children[0] as CyviMexPart).getArea() else null
        val areaIndex = RandomUtils.randomInt(0, areas.size - 1)
        var area = areas[areaIndex]
        // Example: with three areas, if index 2 is picked and is the first child's area, the horse
        // goes to area 0 instead; an index-0 clash moves it to area 1.
        if (prevArea != null && area === prevArea && areas.size > 1) {
            area = areas[if (areaIndex == 0) 1 else 0]
        }
        val millieAvailable = loadedSources[0] != null
        val marfaAvailable = loadedSources[1] != null
        val canSpawnMarfa = marfaAvailable && marfaSpawnCount != 1
        // Without a Millie source, Marfa is always chosen; otherwise it is a 50% roll that also
        // needs the Marfa source and canSpawnMarfa.
        val spawnMarfa = !millieAvailable || (RandomSource.Default.nextFloat() < 0.5f && canSpawnMarfa)

        val role = if (spawnMarfa) {
            marfaSpawnCount++
            1 // Marfa  
        } else {
            millieSpawnCount++
            0 // Millie
        }
        val part = addHorsePart(role, area)
        add(part)

        // Later checks override earlier ones: the 5% roll can replace the Franky name, and on
        // weekends the name and color are replaced again in both cases.
        var color = 0xffffff
        if (role == 0) {
            part.setHorseName("Millie")
            if (millieSpawnCount == 2) {
                part.setHorseName("Franky")
                color = 0xe4e4e4
            }
            if (RandomSource.Default.nextFloat() < 0.05f) {
                part.setHorseName("Oilly")
                color = 0x555555
            }
            if (getContext().timeInfo.day.isWeekend) {
                part.setHorseName("Billy")
                if (millieSpawnCount == 2) {
                    part.setHorseName("Washy")
                    color = 0xedbe8a
                } else {
                    color = 0xbf9260
                }
            }
        } else if (role == 1) {
            part.setHorseName("Marfa")
        }
        // Aplikuj farbu: 16777215 (białá) – výchozí hodnota
        part.setColor(color)
        return part
    }

    private fun spawnInitialHorses() {
        // Nothing reads this value; exactly one horse is spawned.
        val position = if (loadedSources[0] != null) areas.size else 0
        val initialCount = 1
        for (i in 0 until initialCount) {
            val part = spawnHorse()
            part.startWalk()
        }
    }

    private fun disposeHorses() {
        if (!hasSources()) return

        // Children are handled from last to first, and each part's clips go back to the source of
        // its actor's index before the part is disposed.
        while (children.size != 0) {
            val part = children[children.size - 1] as CyviMexPart
            val index = part.getActor().index
            // Throws if a child's source slot has been emptied.
            val source = checkNotNull(loadedSources[index])
            source.releaseMovieClips()
            part.dispose()
        }
    }

    private fun runHorseStep() {
        val part = spawnHorse()
        part.startWalk()
    }

    private fun updateHorses() {
        // In winter the horses are removed; updateTimerState then sees isNotWinter false and stops
        // the timer.
        if (!isNotWinter()) {
            disposeHorses()
        }
        updateTimerState()
    }

    private val updateListener = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            onUpdateTimerTick()
        }
    }

    private fun onUpdateTimerTick() {
        if (Debug.isTest) return
        // Each tick adds one horse and then re-evaluates, so the timer stops once the count
        // reaches the maximum.
        runHorseStep()
        updateTimerState()
    }

    private fun updateTimerState() {
        // Two horses are allowed only with a Millie source and either several areas or a single
        // area whose start equals its end; otherwise one.
        val maxHorses = if (loadedSources[0] != null && (areas.size != 1 || areas[0].start == areas[0].end)) 2 else 1
        val shouldBeRunning = isStarted
                && hasSources()
                && isNotWinter()
                && children.size < maxHorses

        // Leaving an already running timer alone keeps its current countdown from being reset by
        // repeated calls.
        if (shouldBeRunning == updateTimer.isRunning()) return // nič nemeníme

        if (shouldBeRunning) {
            // With horses already walking the next one comes after 10..60 seconds, otherwise after 1 second
            val interval: Long = if (children.size > 0) {
                // Example: a roll of 25.3 gives a 25300 ms delay.
                val seconds = RandomUtils.randomFloat(10f, 60f)
                (seconds * 1000).toLong()
            } else {
                1000L
            }
            if (!Debug.isTest) {
                updateTimer.setDelay(interval)
                updateTimer.reset()
                updateTimer.start()
            }
        } else {
            updateTimer.stop()
        }
    }

    override fun doLoad(): Task? {
        // Only in test or preload mode are both sources loaded up front; the returned task ends
        // after both callbacks.
        if (Debug.isTest || Debug.isPreloadMode) {
            rolesLoadedTask = ParallelTask()
            loadHorseSource(0, rolesLoadedCallback)
            loadHorseSource(1, rolesLoadedCallback)
            return rolesLoadedTask
        }
        return null
    }

    override fun doInit() {
        createAtlasTasks()
    }

    override fun doTick(delta: LandscapeContextDelta) {
        // Until some source is loaded, season changes are ignored.
        if (!hasSources()) return
        if (delta.all || delta.seasonChanged) {
            updateHorses()
        }
    }

    override fun doSetVisible(value: Boolean) {
        // Hiding disables the timer; showing re-checks whether it should run.
        updateTimer.setEnabled(value)
        if (value) {
            updateTimerState()
        }
    }

    override fun doKey(key: String?): Boolean {
        // The "q" key spawns a horse, places it in view and kicks it at once.
        if ("q" == key) {
            kickHorse()
            return true
        }
        return false
    }

    override fun doDispose() {
        // Unfinished loads are cancelled, and atlases from successful loads are disposed along
        // with the built sources.
        horseAtlasTasks[0]?.let {
            if (!it.isFinished) it.cancel()
            if (it.isSuccess) it.requireAtlas().dispose()
        }
        horseAtlasTasks[1]?.let {
            if (!it.isFinished) it.cancel()
            if (it.isSuccess) it.requireAtlas().dispose()
        }
        horseSources[0]?.dispose()
        horseSources[1]?.dispose()
    }

    fun addHorsePart(variant: Int, area: WalkArea): CyviMexPart {
        // Needs at least one loaded source, and the chosen variant's slot must be filled or
        // checkNotNull throws.
        if (!hasSources()) throw IllegalStateException("WalkingHorsesPart.addHorsePart(), source missing, skipped")

        val source = checkNotNull(loadedSources[variant])
        val movies = source.createMovieClips()
        // Names count from the current children, so with one child the new part is "horse2".
        val name = "horse${children.size + 1}"
        val part = CyviMexPart(this, area, variant, movies, name)
        part.setDistance(getDistance())

        val gpuTexture = movies[0].getFrames()[0].getTexture().getResolutionIndex()
        // Frames at a resolution index other than -1 are scaled by its density relative to index
        // 1; if that ratio were 2, a horseScale of 1 would give scale 0.5.
        val textureScale = if (gpuTexture != -1) {
            val screenScale = ScreenDensity.getScale(gpuTexture)
            val baseScale = ScreenDensity.getScale(1)
            screenScale / baseScale
        } else 1f

        val actor = part.getActor()
        part.setScale(horseScale / textureScale)
        val height = getLandscapeHeight()
        // Area y is a fraction of the landscape height, so 0.8 with height 1000 gives world Y 800.
        actor.setWorldY(area.y * height)
        area.occupy()
        return part
    }

    fun getHorseSource(index: Int): HorseSource? = horseSources[index]

    fun removeHorsePart(part: CyviMexPart) {
        part.dispose()
        updateTimerState()
    }

    fun loadHorseSource(index: Int, callback: HorseSource.HorseSourceCallback) {
        // A cached source answers immediately; without an atlas task the callback is never called.
        if (horseSources[index] != null) {
            callback.onReady(horseSources[index])
            return
        }
        val task = horseAtlasTasks[index] ?: return
        if (task.isFinished) {
            loadSourceFromTask(index, task, callback)
        } else {
            task.onFinishSignal.add(AtlasFinishListener(task, this, index, callback))
            // Several waiters can listen on one task, and it is started only once.
            if (!task.isRunning) task.start()
        }
    }

    override fun doStart() {
        // Picks which role to preload when the Millie source is not yet available.
        val roleIndex = if (RandomSource.Default.nextFloat() < 0.5f) 0 else 1

        loadedSources[0] = getHorseSource(0)
        loadedSources[1] = getHorseSource(1)

        if (loadedSources[0] == null) {
            if (roleIndex == -1) {
                Logger.logError(IllegalStateException("role is -1"))
            }
            roleToPreload = roleIndex
            // The preload waits for the spawn timer's tick rather than running during start.
            spawnTimer.onTick.add(ignitePreloadListener)
            spawnTimer.start()
        }

        if (isNotWinter() && hasSources()) {
            if (!Debug.isTest) {
                spawnInitialHorses()
            }
        }
        // doStop removes this listener, so each start adds it once.
        updateTimer.onTick.add(updateListener)
        updateTimerState()
    }

    override fun doStop() {
        // Horses are disposed and both timers detached, so a later doStart begins from no
        // children.
        disposeHorses()
        spawnTimer.onTick.remove(ignitePreloadListener)
        spawnTimer.stop()
        updateTimer.onTick.remove(updateListener)
        updateTimer.stop()
    }

    companion object
}
