/*
 * Base lifecycle for wizard pages. start() sets isRunning and calls doStart. finish() calls
 * doFinish, clears isRunning and dispatches onFinish. done() finishes the page, so onFinish
 * listeners run before onDone. start and finish throw when called in the wrong state, so each
 * start pairs with one finish.
 */
package yo.lib.mp.window.edit

import p5.Log
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.thread.TaskThread

abstract class Page {
    lateinit var host: EditLandscapeController
    val onFinish = EventDispatcher()
    val onDone = EventDispatcher()
    var isRunning = false
        private set
    var isNextButtonRequired = true
    var showTitle = true
    var showUpButton = true

    /**
     * Reads through host every time, so using it before host is set throws.
     */
    val glThreadController: TaskThread get() = host.win.glThread

    /**
     * Mark page as done.
     * Call [onDone] dispatcher.
     */
    fun done() {
        this.finish()
        this.onDone.dispatchEvent(null)
    }

    /**
     * Mark page as finished but not done.
     */
    fun finish() {
        Log.printTagged("AuthorLandscape.Wizard", "finish ${this}")
        if (!isRunning) throw Error("Not running")
        this.doFinish()
        this.isRunning = false
        this.onFinish.dispatchEvent(null)
    }

    protected abstract fun doFinish()
    protected abstract fun doStart()

    fun start() {
        Log.printTagged("AuthorLandscape.Wizard", "start ${this}")
        if (isRunning) throw Error("Already running")
        isRunning = true
        doStart()
    }

}
