package androidx.recyclerview.widget

import android.view.View

/**
 * Stand-in for AndroidX's RecyclerView (AndroidX is not served here): the view holder of a list
 * row and the position it is laid out at, which the list's adapter sets.
 */
class RecyclerView {
    abstract class ViewHolder(@JvmField val itemView: View) {
        /**
         * Settable here; AndroidX's is read-only.
         */
        var layoutPosition = NO_POSITION
    }

    companion object {
        const val NO_POSITION = -1
    }
}
