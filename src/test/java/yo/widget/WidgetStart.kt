/*
 * Starts the weather server, has Robolectric's AppWidgetManager add a mini and a nano widget and
 * report their sizes, and prints each widget's view tree. It asserts nothing. For start.seconds
 * seconds it pairs short real sleeps with advances of the main looper, so downloads on other
 * threads can post back and be drawn. printView then walks each RemoteViews result depth-first and
 * prints one line per view. The line shows the class, resource id name, text with its size in dp,
 * and an image's drawable name.
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import sizing.WidgetSizes
import widgethost.NanoWidgetProvider
import widgethost.WidgetProvider
import yo.activity.ProgramStart
import yo.app.R
import java.util.concurrent.TimeUnit

/**
 * The widgets' start (README: `mvn -Pstart test -Dtest=WidgetStart`): the launcher, here
 * Robolectric's AppWidgetManager, adds a mini and a nano widget; their providers start them on
 * the home location. After `start.seconds` seconds it prints what their RemoteViews show.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val server = ProgramStart().startWeatherServer()
        val manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())
        val launcher = shadowOf(manager)
        val widgets = mapOf(
            "mini" to launcher.createWidget(WidgetProvider::class.java, R.layout.mini_widget_layout),
            "nano" to launcher.createWidget(NanoWidgetProvider::class.java, R.layout.nano_widget_layout)
        )
        // The launcher tells each widget its size (dp): 110 x 40 and 70 x 70.
        manager.updateAppWidgetOptions(widgets.getValue("mini"), sizes(110, 40))
        manager.updateAppWidgetOptions(widgets.getValue("nano"), sizes(70, 70))
        // Defaults to 5 when the property is unset; a value that is not a number throws
        // NumberFormatException.
        val seconds = System.getProperty("start.seconds", "5").toLong()
        // Ten rounds a second: with the default 5, that is 50 rounds, 0.5 s of real sleep and 5 s
        // of main-looper time.
        for (i in 0 until seconds * 10) {
            // The downloads run on other threads, in real time.
            Thread.sleep(10)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        for ((kind, id) in widgets) {
            println("=== $kind widget #$id:")
            printView(launcher.getViewFor(id), "  ")
        }
        server.stop()
    }

    private fun sizes(width: Int, height: Int): Bundle = WidgetSizes.of(width, height).options.apply {
        // The sizes list holds just this one size as a float SizeF, next to the options
        // WidgetSizes builds.
        putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(width.toFloat(), height.toFloat())))
    }

    private fun printView(view: View, indent: String) {
        // Views without an id print no id part.
        val id = if (view.id != View.NO_ID) " #" + view.resources.getResourceEntryName(view.id) else ""
        val content = when (view) {
            is TextView -> " \"${view.text}\" ${view.textSize / view.resources.displayMetrics.density}dp"
            is ImageView -> view.drawable?.let { shadowOf(it).createdFromResId }?.takeIf { it != 0 }?.let { " " + view.resources.getResourceEntryName(it) } ?: ""
            else -> ""
        }
        println("$indent${view.javaClass.simpleName}$id$content")
        // Each level of children is printed two spaces deeper.
        if (view is ViewGroup) for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
    }
}
