package yo.activity

import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import text.TextField
import java.time.Duration

/**
 * The program's start (README: `mvn -Pstart test`): launches MainActivity in Robolectric, lets
 * its main loop run for `start.seconds` seconds and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class ProgramStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val seconds = System.getProperty("start.seconds", "5").toLong()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        startGl(activity)
        for (i in 0 until seconds * 10) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            activity.renderer.onDrawFrame(null)
        }
        println("=== after $seconds s: main loop running=${activity.mainLoop.isRunning()}")
        println("=== Android views:")
        printView(activity.window.decorView.findViewById(android.R.id.content), "  ")
        printStage(activity)
        controller.pause().stop().destroy()
    }

    /**
     * Robolectric runs no GL thread: the start gives the renderer its surface the way the GL
     * thread would, and then draws a frame after each step of the main loop.
     */
    private fun startGl(activity: MainActivity) {
        activity.renderer.onSurfaceCreated(null, null)
        activity.renderer.onSurfaceChanged(null, activity.glView.width, activity.glView.height)
    }

    private fun printStage(activity: MainActivity) {
        val stage = activity.stage
        println("=== GL stage ${stage.stageWidth}x${stage.stageHeight}, textures=${activity.renderer.textureManager.textures.size}:")
        stage.children.forEach { printDob(it, "  ") }
    }

    private fun printDob(dob: DisplayObject, indent: String) {
        if (!dob.isVisible) return
        val text = if (dob is TextField) " \"${dob.text}\"" else ""
        println("$indent${dob.name ?: dob.javaClass.simpleName} x=${dob.x} y=${dob.y}$text")
        if (dob is DisplayObjectContainer) dob.children.forEach { printDob(it, "$indent  ") }
    }

    private fun printView(view: View, indent: String) {
        val id = if (view.id != View.NO_ID) " #" + view.resources.getResourceEntryName(view.id) else ""
        println("$indent${view.javaClass.simpleName}$id ${view.width}x${view.height}")
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
        }
    }
}
