/*
 * Shows or hides views; a hidden view is GONE, so it takes no layout space.
 */
package views

import android.view.View

object ViewUtils {
    /**
     * VISIBLE or GONE.
     */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
