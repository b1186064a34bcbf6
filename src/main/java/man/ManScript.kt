/*
 * A parent script that starts child scripts at once with its own play state, ticks those still
 * running and passes play changes down to them.
 */
package man

import rs.lib.mp.pixi.InputEvent
import x6.ActorScript

/**
 * A script of a man: [initialize] on start; scripts added with [addScript] run beside it, ticked
 * by it, and are cancelled when it ends. A tap on the man goes to [onUpdate].
 */
open class ManScript(val man: Man) : ActorScript() {
    private val scripts = ArrayList<ActorScript>()

    override fun updateWorldClipRect() {
        // This override is the start hook; subclasses set themselves up in initialize.
        initialize()
    }

    protected open fun initialize() {
    }

    protected open fun onUpdate(e: InputEvent) {
    }

    fun addScript(script: ActorScript) {
        scripts.add(script)
        // Copied before start so that a child added while paused starts paused.
        script.isPlay = isPlay
        script.start()
    }

    override fun update(deltaMs: Long) {
        // Iterates a copy, so a child that adds scripts during its update does not change the list
        // being walked.
        for (script in ArrayList(scripts)) {
            if (script.isRunning) script.update(deltaMs)
        }
        scripts.removeAll { !it.isRunning }
    }

    override fun setPlay(value: Boolean) {
        super.setPlay(value)
        scripts.forEach { it.isPlay = value }
    }

    override fun handleTap(e: InputEvent) {
        if (isRunning) onUpdate(e)
    }

    override fun finish() {
        // Guards against a second finish cancelling the children twice.
        if (!isRunning) return
        ArrayList(scripts).forEach { it.cancel() }
        scripts.clear()
        super.finish()
    }
}
