/*
 * Keeps at most one focused Container. setFocus clears the old control's flag before it sets the
 * new one's. Container.doMotion calls setFocus when a focusable control is touched. handleEvent
 * consumes the back key only while something is focused.
 */
package ui

import rs.lib.mp.pixi.PixiKeyEvent

/**
 * Keeps the control that has the keyboard focus: it gets the keys no stage listener consumed, and
 * [moveBack] takes the focus from it.
 */
class UiFocusManager {
    var focused: Container? = null
        private set

    fun setFocus(control: Container?) {
        // Setting the control that already has the focus does nothing, so setFocused is not called
        // again.
        if (focused === control) return
        focused?.setFocused(false)
        focused = control
        control?.setFocused(true)
    }

    /**
     * Moves the focus back out of the focused control.
     */
    fun moveBack() {
        setFocus(null)
    }

    /**
     * True if the key was handled: the back key moves the focus back.
     */
    fun handleEvent(e: PixiKeyEvent): Boolean {
        // Only action 0 with the back key code counts; with nothing focused the key is left to
        // others.
        if (e.action == 0 && e.keyCode == KEYCODE_BACK && focused != null) {
            moveBack()
            return true
        }
        return false
    }

    companion object {
        const val KEYCODE_BACK = 4
    }
}
