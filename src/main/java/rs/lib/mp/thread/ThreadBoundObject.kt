/*
 * Ties an object to the thread controller current when it was made. assertThread() checks the
 * calling thread against that controller, while a sealed object has its check skipped.
 * assertSeal() is the check for changes, and it fails on a sealed object. Sealing spreads down to
 * inter-thread children, both the ones already attached and any attached later.
 */
package rs.lib.mp.thread

import p5.Platform

/**
 * An object that belongs to the thread that made it: changes are checked to come from that
 * thread. Once sealed it can't be changed, and may be read from any thread. Inter-thread children
 * are sealed with their parent.
 */
open class ThreadBoundObject {
    /**
     * Captured at construction; if it is null, assertThread never throws.
     */
    private val threadController: ThreadController? = Platform.getCurrentThreadController()
    private var isThreadProtected = true
    private val children = ArrayList<ThreadBoundObject>()

    var isSealed = false
        private set

    fun assertThread() {
        // A sealed object, or one with protection turned off, passes from any thread.
        if (!isThreadProtected || isSealed) return
        threadController?.assertThread()
    }

    fun assertSeal() {
        // Throws IllegalStateException with the message "sealed" through Kotlin's check.
        check(!isSealed) { "sealed" }
    }

    open fun seal() {
        isSealed = true
        children.forEach { it.seal() }
    }

    private fun unseal() {
        isSealed = false
        children.forEach { it.unseal() }
    }

    fun setThreadProtected(value: Boolean) {
        isThreadProtected = value
    }

    fun addInterThreadChild(child: ThreadBoundObject) {
        children.add(child)
        // A child added to a sealed parent is sealed at once, so a sealed tree never holds an
        // unsealed child.
        if (isSealed) child.seal()
    }

    fun removeInterThreadChild(child: ThreadBoundObject) {
        children.remove(child)
    }

    /**
     * Runs the block with the seal lifted, then seals again if it was sealed.
     */
    fun modifySealed(block: () -> Unit) {
        val wasSealed = isSealed
        unseal()
        try {
            block()
        } finally {
            // The finally block reseals even when the block throws, so an exception can't leave a
            // sealed object open.
            if (wasSealed) seal()
        }
    }
}
