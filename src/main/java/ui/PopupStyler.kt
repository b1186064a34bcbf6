/*
 * Rounds a popup's corners by converting a dp radius to pixels with the display density, e.g. 8 dp
 * at density 2 becomes 16 px; only a GradientDrawable background is changed.
 */
package ui

import android.graphics.drawable.GradientDrawable
import android.widget.PopupWindow

/**
 * Shapes popup windows.
 */
object PopupStyler {
    /**
     * Rounds the corners of the popup's shape background by [radiusDp].
     */
    fun setCornerRadius(popup: PopupWindow, radiusDp: Float) {
        val background = popup.background as? GradientDrawable ?: return
        // mutate gives this drawable its own state, so other drawables from the same resource keep
        // their corners.
        background.mutate()
        background.cornerRadius = radiusDp * popup.contentView.resources.displayMetrics.density
    }
}
