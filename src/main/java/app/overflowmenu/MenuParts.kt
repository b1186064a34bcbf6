/*
 * Holds the overflow menu's supporting pieces: an orientation event, the adapter that draws menu
 * rows, and actions that reach the home screen through the controller's fragment. The surprise
 * action picks a random landscape other than the one shown and marks the landscape dirty. The
 * bounds dialog walks the visible display tree a few levels deep. The video task only logs.
 */
package app.overflowmenu

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import analytics.Analytics
import home.HomeScreen
import landscape.LandscapeRegistry
import menu.MenuItem
import p5.Log
import random.RandomSource
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.HitTestable
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The main activity's orientation changed; [info] tells the new one.
 */
class OrientationEvent(val info: OrientationInfo) : Event("orientation")

/**
 * An orientation, as Configuration gives it (1 portrait, 2 landscape).
 */
class OrientationInfo(val orientation: Int)

/**
 * The overflow menu's rows: items and headers (which take no click).
 */
class MenuAdapter(private val context: Context, private val items: List<MenuItem>) : BaseAdapter() {
    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Rows of type 1 are headers: they are disabled here and drawn bold in getView.
     */
    override fun isEnabled(position: Int): Boolean = items[position].type != 1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled view is reused; the layout's root must be a TextView, or the cast throws.
        val view = (convertView ?: LayoutInflater.from(context).inflate(R.layout.overflow_menu_item, parent, false)) as TextView
        val item = items[position]
        view.text = item.label
        view.setTypeface(null, if (item.type == 1) Typeface.BOLD else Typeface.NORMAL)
        return view
    }
}

/**
 * The surprise: another landscape that the program holds, picked at random, is selected and shows
 * in place of the one shown.
 */
class SurpriseAction(private val controller: OverflowMenuController) {
    fun trigger() {
        Analytics.logEvent("action", hashMapOf("name" to "menu_surprise"))
        val mainScreen = controller.fragment.mainScreen
        val shown = mainScreen.stageController.getDisplay().landscape.getLandscapeId()
        val others = LandscapeRegistry.ids.filter { it != shown }
        // The index is the random float times the count, truncated; with nextFloat 0.7 and four
        // other ids it is 2.
        YoModel.landscapeManager.selectedLandscapeId = others[(RandomSource.nextFloat() * others.size).toInt()]
        // Marking the landscape dirty lets the screen act on the new selection.
        mainScreen.setLandscapeDirty(true)
    }
}

/**
 * The debug menu: a dialog with the bounds of the screen's visible controls.
 */
class BoundsUtil(private val controller: OverflowMenuController) {
    fun show() {
        // With no screen, no dialog is shown.
        val screen = controller.fragment.mainScreen.getScreen() ?: return
        val lines = ArrayList<String>()
        fun walk(dob: DisplayObjectContainer, depth: Int) {
            for (child in dob.children) {
                // Hidden children are skipped along with everything below them.
                if (!child.isVisible) continue
                // Only HitTestable children get a size, truncated to whole numbers.
                val size = (child as? HitTestable)?.let { " ${it.width.toInt()}x${it.height.toInt()}" } ?: ""
                lines.add("  ".repeat(depth) + (child.name ?: child.javaClass.simpleName) + " (${child.x.toInt()}, ${child.y.toInt()})" + size)
                // Recursion stops after depth 3, so at most four levels are listed, from 0 to 3.
                if (child is DisplayObjectContainer && depth < 3) walk(child, depth + 1)
            }
        }
        walk(screen, 0)
        AlertDialog.Builder(controller.activity).setTitle("Debug").setMessage(lines.joinToString("\n")).show()
    }
}

/**
 * Records a video of the window; the device's screen recorder is not part of this program.
 */
class VideoCaptureTask(private val screen: HomeScreen) : () -> Unit {
    override fun invoke() {
        // Only logs the screen's mode.
        Log.w("VideoCaptureTask, no screen recorder, mode=${screen.getMode()}")
    }
}
