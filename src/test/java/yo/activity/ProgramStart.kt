package yo.activity

import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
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
        for (i in 0 until seconds * 10) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
        println("=== after $seconds s: main loop running=${activity.mainLoop.isRunning()}")
        println("=== Android views:")
        printView(activity.window.decorView.findViewById(android.R.id.content), "  ")
        controller.pause().stop().destroy()
    }

    private fun printView(view: View, indent: String) {
        val id = if (view.id != View.NO_ID) " #" + view.resources.getResourceEntryName(view.id) else ""
        println("$indent${view.javaClass.simpleName}$id ${view.width}x${view.height}")
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
        }
    }
}
