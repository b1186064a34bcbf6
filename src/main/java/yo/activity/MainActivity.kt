/*
 * Builds the main window in onCreate in a fixed order: the platform's main loop over Android's
 * main looper, the layout, the GL engine, the home model, the home screen over that model, the
 * overflow menu, the landscape editor's hookups and the update check. Later steps read what
 * earlier ones made: the home screen needs the stage and the moment model, and the menu and editor
 * need the home screen. Lifecycle callbacks map onto the home screen's start and resume flags, and
 * onDestroy releases in roughly the reverse of creation, ending with the main loop. Touches and
 * keys pass from Android into the GL stage.
 */
package yo.activity

import androidx.fragment.app.FragmentActivity
import app.overflowmenu.HomeFragment
import app.overflowmenu.OrientationEvent
import app.overflowmenu.OrientationInfo
import app.overflowmenu.OverflowMenuController
import android.content.res.Configuration
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import android.opengl.GLSurfaceView
import android.content.Intent
import app.ad.banner.WindowBannerController
import appupdate.GoogleAppUpdate
import appupdate.GoogleUpdatePrompt
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import rs.lib.mp.pixi.InputEvent
import app.weather.WeatherStage
import home.HomeScreen
import rs.lib.mp.pixi.RsKeyEvent
import android.view.ViewGroup
import p5.Log
import p5.Platform
import rs.lib.android.LooperEventLoop
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadController
import yo.app.R
import yo.host.HostApp

/**
 * The program's start: binds the platform's main loop to Android's main looper and shows the
 * main window.
 */
class MainActivity : FragmentActivity() {
    lateinit var mainLoop: ThreadController
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Platform.context = applicationContext
        mainLoop = LooperEventLoop(mainLooper)
        // The loop is installed on Platform and started before any of the later steps run.
        Platform.install(mainLoop)
        mainLoop.start()
        // The layout must be set before createGlView, which looks up main_content in it.
        setContentView(R.layout.activity_main)
        createGlView()
        Log.i("MainActivity", "started, main loop on thread ${mainLoop.getThread().name}")
        // startModel must come before createHomeScreen, which reads homeMomentModel through
        // checkNotNull and would throw if the model had not been made.
        startModel()
        createHomeScreen()
        createOverflowMenu()
        joinLandscapeEditor()
        startAppUpdate()
    }

    /**
     * The model's part of the start: the home location and its moment model, whose weather
     * loads from the weather server.
     */
    private fun startModel() {
        HostApp.getInstance().startModel()
    }

    lateinit var renderer: MpPixiRenderer
        private set
    lateinit var stage: Stage
        private set
    lateinit var glView: GLSurfaceView
        private set

    /**
     * The GL engine: the renderer, its stage and the GL view that drives them, in the main window.
     * A finger on the GL view goes to the stage.
     */
    private fun createGlView() {
        renderer = MpPixiRenderer("main")
        stage = WeatherStage(renderer)
        // Stage and renderer point at each other: the stage gets the renderer in its constructor,
        // the renderer gets the stage through setStage.
        renderer.setStage(stage)
        glView = GLSurfaceView(this)
        // Requests an OpenGL ES 2 context; GLSurfaceView needs this before setRenderer.
        glView.setEGLContextClientVersion(2)
        glView.setRenderer(renderer)
        glView.setOnTouchListener { _, e -> onGlTouch(e) }
        findViewById<ViewGroup>(R.id.main_content).addView(glView)
    }

    /**
     * Turns a down, move, up or cancel on the GL view into an [InputEvent] in stage pixels (the
     * surface is the view's size), delivered on the stage's thread.
     */
    private fun onGlTouch(e: MotionEvent): Boolean {
        val action = e.actionMasked
        // Down, up, move and cancel are 0 to 3; higher actions, such as a second finger's pointer
        // down (5) or up (6), are not consumed.
        if (action > MotionEvent.ACTION_CANCEL) return false
        val event = InputEvent(action, e.x, e.y)
        // Coordinates and time are read here on the UI thread, since the MotionEvent can be
        // recycled once the listener returns; only plain values go into the posted block.
        val time = e.eventTime
        renderer.getThreadController().runOrPost { stage.dispatchRsEvent(event, time) }
        // Consuming every accepted action keeps the view receiving the rest of the gesture after
        // the down.
        return true
    }

    lateinit var homeScreen: HomeScreen
        private set

    /**
     * The main screen: the home window with its GL screen over the home location's moment model,
     * on the GL stage; it shows once its art has loaded on the GL thread. Its banner shows in the
     * window's banner area.
     */
    private fun createHomeScreen() {
        // The cast always holds, since createGlView made a WeatherStage.
        homeScreen = HomeScreen(stage as WeatherStage, checkNotNull(HostApp.getInstance().homeMomentModel))
        homeScreen.start()
        (homeScreen.getBannerController() as WindowBannerController).bindView(findViewById(R.id.banner))
    }

    override fun onStart() {
        super.onStart()
        homeScreen.start(true)
    }

    override fun onResume() {
        super.onResume()
        homeScreen.resume(true)
    }

    override fun onPause() {
        // Mirrors onResume: the home screen stops before the activity's own pause runs.
        homeScreen.resume(false)
        super.onPause()
    }

    override fun onStop() {
        // Mirrors onStart, and runs before the activity's own stop.
        homeScreen.start(false)
        super.onStop()
    }

    /**
     * Keys go to the GL stage: its listeners (e.g. the focused time bar's arrows), then its focus.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        (stage as WeatherStage).dispatchEvent(RsKeyEvent(keyCode, 0, event.repeatCount), event.eventTime) || super.onKeyDown(keyCode, event)

    /**
     * Android's back goes to the landscape editor while it is open (a step back, or a half-made
     * landscape thrown away), else finishes the activity.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // onBackAction returning true means the editor used the back, so the activity stays.
        if (homeScreen.editLandscapeController.onBackAction()) return
        super.onBackPressed()
    }

    /**
     * Dispatches an [OrientationEvent] when the window turns between portrait and landscape.
     */
    val orientationDispatcher = EventDispatcher()

    lateinit var homeFragment: HomeFragment
        private set
    lateinit var overflowMenu: OverflowMenuController
        private set

    /**
     * The overflow menu: the home window's fragment, and the menu that the screen's menu (the
     * header's ⋮) opens; the window's orientation changes go to [orientationDispatcher].
     */
    private fun createOverflowMenu() {
        val fragment = HomeFragment(homeScreen)
        // The fragment is built and attached by hand here, with no fragment transaction.
        fragment.onAttach(this)
        homeFragment = fragment
        overflowMenu = OverflowMenuController(fragment)
        homeScreen.onOrientationChange.add(EventListener<Any?> {
            // The home screen's own portrait flag is turned into Android's orientation constant
            // before it is dispatched.
            val orientation = if (homeScreen.isPortraitOrientation()) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
            orientationDispatcher.dispatch(OrientationEvent(OrientationInfo(orientation)))
        })
        homeScreen.onReady.add(EventListener<Any?> {
            // The menu exists only once the screen is ready, and the safe calls skip a missing
            // screen or menu; the menu's open runs on the UI thread.
            homeScreen.getScreen()?.getMenu()?.onOpen?.add(EventListener<Any?> { runOnUiThread { overflowMenu.open() } })
        })
    }

    /**
     * The landscape editor's photo picker and dialogs go over this activity.
     */
    private fun joinLandscapeEditor() {
        homeScreen.photoPicker.activity = this
    }

    var appUpdate: GoogleAppUpdate? = null
        private set

    /**
     * The app update's part of the start: asks Play for a newer version and prompts for it.
     */
    private fun startAppUpdate() {
        // The update object is kept so onActivityResult can report a failed flow to it.
        appUpdate = GoogleAppUpdate().also { it.createPrompt().start(this) }
    }

    /**
     * Results of the photo pick and the location picker; an update flow's result that ends
     * without the update is reported as failed.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each handler claims a result by returning true, so the first match stops the chain; the
        // update's request code is checked last.
        if (homeScreen.photoPicker.onActivityResult(requestCode, resultCode, data)) return
        if (homeFragment.onActivityResult(requestCode, resultCode, data)) return
        if (requestCode == GoogleUpdatePrompt.REQUEST_CODE && resultCode != RESULT_OK) appUpdate?.notifyFailed()
    }

    override fun onDestroy() {
        // Release runs in roughly the reverse of onCreate: the menu and home screen first, then
        // the model, the GL objects, and last the main loop.
        overflowMenu.release()
        homeScreen.dispose()
        HostApp.getInstance().stopModel()
        stage.dispose()
        renderer.dispose()
        mainLoop.dispose()
        super.onDestroy()
    }
}
