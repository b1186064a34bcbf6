package home

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import app.MainModel
import app.ad.banner.BannerWindowBinder
import app.ad.banner.WindowBannerController
import app.phone.AppPhoneScreen
import app.phone.PhoneScreen
import app.tutorial.TutorialInspectorTouchController
import app.weather.UiAtlasLoadTask
import app.weather.WeatherStage
import app.locale.LocaleRegistry
import app.weatherui.SkinStyles
import java.io.File
import java.nio.ByteBuffer
import landscape.Landscape
import landscape.LandscapeClassLoadTask
import landscape.LandscapeContext
import p5.Log
import p5.Platform
import photo.PhotoLandscape
import rs.lib.mp.RsError
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.thread.TaskThread
import xc.ScreenView
import yo.lib.mp.gl.sound.SoundManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.window.edit.EditLandscapeController

/**
 * The home window: its GL view on the stage, with the main screen over the model of the home
 * location. [start] loads the UI art, installs the skin styles and shows the screen, sized to the
 * stage; the inspector tutorial runs until it is complete. The activity passes its lifecycle on.
 */
class HomeScreen(val stage: WeatherStage, momentModel: MomentModel) {
    @get:JvmName("modelProperty")
    val model = MainModel(stage, momentModel)
    private val view = ScreenView(stage, model)
    private var screen: PhoneScreen? = null
    private var tutorial: TutorialInspectorTouchController? = null
    private var paused = true
    private var stopped = true
    private var portraitOrientation = true

    val onStart = EventDispatcher()
    val onStop = EventDispatcher()
    val onPause = EventDispatcher()
    val onResume = EventDispatcher()
    val onOrientationChange = EventDispatcher()
    val onAdClick = EventDispatcher()

    /**
     * Dispatched once the screen is shown.
     */
    val onReady = EventDispatcher()

    /**
     * Makes display objects of the UI sprite tree's symbols (e.g. the tutorial's finger).
     */
    var sprites: Sprites? = null
        private set

    val glThread: TaskThread get() = stage.getThreadController()

    val screens = Screens()

    private val resizeListener = EventListener<Any?> { resize() }

    private val tutorialListener = EventListener<Any?> {
        GeneralOptions.setTutorialComplete(true)
        tutorial = null
    }

    private var bannerController: BannerController? = null

    /**
     * The window's banner ads; the Android shell sets their controller.
     */
    fun getBannerController(): BannerController = checkNotNull(bannerController)

    fun setBannerController(value: BannerController) {
        bannerController = value
    }

    fun getModel(): MainModel = model

    fun getView(): ScreenView = view

    fun getGlView(): ScreenView = view

    fun getGlThreadController(): TaskThread = glThread

    fun getMode(): Int = model.getMode()

    fun isPaused(): Boolean = paused

    fun isStopped(): Boolean = stopped

    fun isPortraitOrientation(): Boolean = portraitOrientation

    fun getScreen(): PhoneScreen? = screen

    fun getTutorial(): TutorialInspectorTouchController? = tutorial

    /**
     * Loads the UI atlas and sprites and the shared weather textures, once the GL thread runs
     * (textures need its surface), then shows the screen.
     */
    fun start() {
        startBanner()
        stage.renderer.runOnGlThread { load() }
    }

    private fun load() {
        val atlasTask = UiAtlasLoadTask(stage.renderer)
        val spritesTask = SpriteTreeDiskLoadTask(stage.renderer, SPRITES_PATH, 1)
        val group = TaskGroup()
        group.name = "HomeScreen.start"
        group.add(atlasTask)
        group.add(spritesTask)
        group.add(stage.textureRepo.rootTask)
        group.setOnFinishCallbackFun {
            if (!group.isSuccess) {
                Log.error("HomeScreen: the UI art did not load, ${group.error}")
                return@setOnFinishCallbackFun
            }
            stage.setScene(atlasTask.requireReservedAtlas())
            sprites = Sprites(spritesTask.getTexture())
            createScreenOnceLocationKnown()
        }
        group.start()
    }

    /**
     * The screen's header shows the location's info: on a first start the screen waits until the
     * info has come; one that can't be had is reported by the location, and no screen shows.
     */
    private fun createScreenOnceLocationKnown() {
        val location = model.getMomentModel().location
        if (location.info != null) return createScreen()
        location.onChange.add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                if (location.info == null || stage.isDisposed) return
                location.onChange.remove(this)
                createScreen()
            }
        })
    }

    private fun createScreen() {
        stage.uiManager.styles = SkinStyles(stage.uiManager)
        val screen = AppPhoneScreen(view)
        this.screen = screen
        stage.addChild(screen)
        stage.onResize.add(resizeListener)
        resize()
        screen.validate()
        if (!GeneralOptions.isTutorialComplete()) {
            val tutorial = TutorialInspectorTouchController(this)
            this.tutorial = tutorial
            tutorial.getEvents().add(tutorialListener)
            tutorial.start()
        }
        openLandscape(screen)
        onReady.dispatch(this)
    }

    private fun resize() {
        val screen = screen ?: return
        screen.setSize(stage.stageWidth.toFloat(), stage.stageHeight.toFloat())
        setPortraitOrientation(stage.isPortrait())
    }

    fun setPortraitOrientation(value: Boolean) {
        if (portraitOrientation == value) return
        portraitOrientation = value
        onOrientationChange.dispatch(Unit)
    }

    // --- The activity's lifecycle ---

    fun start(started: Boolean) {
        stopped = !started
        (if (started) onStart else onStop).dispatch(this)
    }

    fun resume(resumed: Boolean) {
        paused = !resumed
        landscapeContext?.landscape?.setPlay(resumed)
        (if (resumed) onResume else onPause).dispatch(this)
    }

    fun dispose() {
        bannerBinder?.stop()
        closeLandscape()
        stage.onResize.remove(resizeListener)
        screen?.let { if (!it.isDisposed) it.dispose() }
        screen = null
    }

    // --- The banner ---

    private var bannerBinder: BannerWindowBinder? = null

    /**
     * The window's banner, on the installed ad network, follows the window's lifecycle.
     */
    private fun startBanner() {
        setBannerController(WindowBannerController())
        bannerBinder = BannerWindowBinder(this).also { it.start() }
    }

    // --- The landscape ---

    private var landscapeContext: LandscapeContext? = null
    private var openLandscapeTask: LandscapeClassLoadTask? = null

    private val viewportListener = EventListener<Any?> { resizeLandscape() }

    /**
     * The load of the landscape shown, while it runs and after.
     */
    fun getOpenLandscapeTask(): Task? = openLandscapeTask

    /**
     * Loads the landscape of the model's landscape id (else the default one) into the screen's
     * landscape viewport; with none registered the viewport stays empty.
     */
    private fun openLandscape(screen: PhoneScreen) {
        val viewport = screen.getLandscapeHost().getView()
        val context = LandscapeContext()
        context.container = viewport
        context.renderer = stage.renderer
        context.momentModel = model.getMomentModel()
        Platform.context?.let { context.soundManager = SoundManager(it) }
        landscapeContext = context
        viewport.onViewportChange.add(viewportListener)
        val task = LandscapeClassLoadTask(context, landscapeIdToShow())
        openLandscapeTask = task
        task.setOnFinishCallbackFun {
            if (task.isSuccess) onLandscapeOpen(screen, task.landscape)
            else if (!task.isCancelled) Log.error("HomeScreen: the landscape did not load, ${task.error}")
        }
        try {
            task.start()
        } catch (e: IllegalStateException) {
            task.errorFinish(RsError("loadError", e.message))
        }
    }

    /**
     * The context shows the loaded landscape in the viewport: it gets the viewport's size, plays
     * while the window is resumed, and its info goes to the screen (the copyright overlay).
     */
    private fun onLandscapeOpen(screen: PhoneScreen, landscape: Landscape) {
        resizeLandscape()
        landscape.setPlay(!paused)
        screen.getLandscapeHost().setInfo(landscape.getInfo())
    }

    private fun resizeLandscape() {
        val viewport = screen?.getLandscapeHost()?.getView() ?: return
        landscapeContext?.landscape?.getView()?.setSize(viewport.width, viewport.height)
    }

    private fun closeLandscape() {
        openLandscapeTask?.let { if (it.isRunning) it.cancel() }
        screen?.getLandscapeHost()?.getView()?.onViewportChange?.remove(viewportListener)
        landscapeContext?.let {
            it.landscape = null
            it.momentModel = null
            it.soundManager?.dispose()
        }
        landscapeContext = null
    }

    // --- What the overflow menu reads and starts ---

    val renderer: MpPixiRenderer get() = stage.renderer

    val locationHolder = LocationHolder()

    val radarController = RadarController()

    val screenshots = Screenshots()

    val controller = Controller()

    /**
     * The page the window shows: "editLandscape" while the landscape editor is open, else "home".
     */
    val pageId: String get() = if (editorMode == Mode.EDIT_LANDSCAPE) "editLandscape" else "home"

    private var editorMode = Mode.REGULAR

    /**
     * The window's mode: regular, or the landscape editor's, where the weather's controls (the
     * HUD) give the screen to the editor.
     */
    fun setMode(value: Mode) {
        editorMode = value
        screen?.getHud()?.isVisible = value != Mode.EDIT_LANDSCAPE
    }

    /**
     * A landscape that changed (was edited, selected or deleted) loads again.
     */
    fun setLandscapeDirty(value: Boolean) {
        if (!value) return
        val screen = screen ?: return
        closeLandscape()
        openLandscape(screen)
    }

    fun openLandscapeSettings() = model.getNavigator().openSettings("landscape")

    enum class Mode { REGULAR, EDIT_LANDSCAPE }

    inner class LocationHolder {
        val location: Location get() = model.getMomentModel().location
    }

    /**
     * The weather radar, a map: it needs the maps service, which this program lacks.
     */
    class RadarController {
        fun isAvailable(): Boolean = false

        fun open() {
            Log.w("RadarController.open(), no map service")
        }
    }

    /**
     * Takes the store shots: for each locale of [LocaleRegistry] and each of its shot ids (its
     * `shotIds`, shot id to landscape), applies the locale, shows the shot's landscape and, in the
     * header, its city, lets the landscape finish the shot, and saves the picture as a PNG in the
     * data folder, `screenshots/<locale>_<shot id>.png`. The user's landscape shows again after.
     */
    inner class Screenshots {
        fun save() {
            val shots = LocaleRegistry.localeInfos.flatMap { locale -> locale.shotIds.map { (shotId, landscape) -> Triple(locale, shotId, landscape) } }
            val selectedId = YoModel.landscapeManager.selectedLandscapeId
            take(shots, 0) {
                YoModel.landscapeManager.selectedLandscapeId = selectedId
                setLandscapeDirty(true)
            }
        }

        private fun take(shots: List<Triple<LocaleRegistry.LocaleInfo, String, String>>, index: Int, onDone: () -> Unit) {
            if (index == shots.size) return onDone()
            val (locale, shotId, landscape) = shots[index]
            LocaleRegistry.applyLocale(locale)
            YoModel.landscapeManager.selectedLandscapeId = "http://landscape." + YoModel.getRootDomain() + "/l/" + landscape
            setLandscapeDirty(true)
            screen?.getHeader()?.getLocationButton()?.setOverrideText(locale.getCityName(shotId))
            val task = openLandscapeTask ?: return
            val shoot = {
                landscapeContext?.landscape?.finishShot(shotId) {
                    savePicture("${locale.displayName ?: locale.language}_$shotId") { take(shots, index + 1, onDone) }
                }
            }
            if (task.isFinished) shoot() else task.onFinishSignal.addOnce { _: TaskEvent -> shoot() }
        }

        /**
         * Saves the picture on the screen once the frame drawn after now is there.
         */
        private fun savePicture(name: String, then: () -> Unit) {
            stage.renderer.runOnGlThread {
                stage.renderer.runOnGlThread {
                    val w = stage.stageWidth
                    val h = stage.stageHeight
                    val pixels = ByteBuffer.allocateDirect(w * h * 4)
                    GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
                    val rows = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    rows.copyPixelsFromBuffer(pixels)
                    // GL reads the rows from the bottom up; the picture is turned the right way up.
                    val bitmap = Bitmap.createBitmap(rows, 0, 0, w, h, Matrix().apply { setScale(1f, -1f) }, false)
                    val file = File(YoModel.dataPath, "screenshots/$name.png")
                    file.parentFile?.mkdirs()
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    Log.i("Screenshots.save(), $file")
                    then()
                }
            }
        }
    }

    /**
     * The window's controller: it updates the weather; its model holds the place shown, whose
     * holder has the landscape shown in the screen.
     */
    inner class Controller {
        val model = PlaceModel()

        fun updateWeather() = this@HomeScreen.model.getMomentModel().location.weather.loadWeather(true, 0L, true)
    }

    inner class PlaceModel { val place = Place() }
    inner class Place { val holder = PlaceHolder() }
    inner class PlaceHolder { val landscape = LandscapeSlot() }

    inner class LandscapeSlot {
        /**
         * The info of the landscape shown, null before one is loaded.
         */
        fun getCurrent(): LandscapeInfo? = screen?.getLandscapeHost()?.getInfo()?.takeIf { it.id.isNotEmpty() }
    }

    // --- What the landscape editor reads and starts ---

    /**
     * The editor of the user's photo landscapes.
     */
    val editLandscapeController = EditLandscapeController(this)

    val photoPicker = PhotoPicker()

    val stageController = StageController()

    private val editorHost = EditorHost()

    fun getEditorHost(): EditorHost = editorHost

    /**
     * The landscape shown: the one the editor opened while it is open, else the model's.
     */
    private fun landscapeIdToShow(): String {
        val edited = if (editorMode == Mode.EDIT_LANDSCAPE) editLandscapeController.openedLandscapeId else null
        val id = edited ?: YoModel.landscapeManager.resolveLandscapeId()
        PhotoLandscape.registerIfPhoto(id)
        return id
    }

    /**
     * Shows the landscape from now on, bound to the place of [binding].
     */
    fun selectLandscape(landscapeId: String, binding: GeoLandscapeBinding) {
        binding.write(landscapeId)
        YoModel.landscapeManager.selectedLandscapeId = landscapeId
        setLandscapeDirty(true)
    }

    /**
     * Tells when the editor is done.
     */
    class EditorHost {
        val onDone = EventDispatcher()

        fun onEditorDone() {
            onDone.dispatch(this)
        }
    }

    inner class StageController {
        private val display = Display()

        fun getDisplay(): Display = display
    }

    /**
     * The window's landscape display: its touches, the landscape it shows, and a wait over it.
     */
    inner class Display {
        val landscape = DisplayLandscape()

        fun setTouchEnabled(value: Boolean) {
            screen?.getLandscapeHost()?.getView()?.isChildrenInteractive = value
        }

        /**
         * Shows the wait message until [task] finishes; one still running after a minute is
         * logged as stuck when [toCheckStuck].
         */
        fun addWaitTask(task: ManualTask, toCheckStuck: Boolean) {
            val message = screen?.getCenterMessage()?.getView() ?: return
            message.isVisible = true
            task.onFinishSignal.addOnce { message.isVisible = false }
            if (toCheckStuck) glThread.postDelayed({ if (!task.isFinished) Log.warn("HomeScreen, wait task is stuck, $task") }, STUCK_MS)
        }
    }

    inner class DisplayLandscape {
        fun getLandscapeId(): String? = landscapeContext?.landscape?.info?.id

        /**
         * Loads the landscape again (the window's landscape, [landscapeIdToShow]).
         */
        fun setLandscapeId(value: String?) {
            Log.info("HomeScreen.setLandscapeId($value)")
            setLandscapeDirty(true)
        }
    }

    /**
     * The screens of the window; the main screen is the current one.
     */
    inner class Screens {
        fun current(): PhoneScreen = checkNotNull(screen)
    }

    class Sprites(val tree: SpriteTree) {
        fun create(name: String): DisplayObjectContainer = tree.buildDobForKey(name) as DisplayObjectContainer
    }

    companion object {
        const val SPRITES_PATH = "ui/sprites"
        const val STUCK_MS = 60_000L
    }
}
