/*
 * Wraps a diagnostics fragment and reaches the application context through the fragment's
 * activity.
 */
package app.diagnostics

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * A diagnostics screen: the fragment that hosts it, and the application's context.
 */
class DisplayObject(val host: Fragment) {
    /**
     * requireActivity throws IllegalStateException while the fragment is not attached.
     */
    val appContext: Context
        get() = host.requireActivity().applicationContext
}
