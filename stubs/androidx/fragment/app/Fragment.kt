package androidx.fragment.app

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater

/**
 * Stand-ins for AndroidX's FragmentActivity and Fragment (AndroidX is not served here): an
 * activity that can host fragments, and a fragment that knows the activity it is attached to.
 */
open class FragmentActivity : Activity()

open class Fragment {
    var activity: FragmentActivity? = null
        private set

    val layoutInflater: LayoutInflater
        get() = requireActivity().layoutInflater

    /**
     * Its host calls this when the fragment joins an activity's screen.
     */
    open fun onAttach(context: Context) {
        // Only this call attaches the fragment here; in AndroidX the fragment manager sets the
        // host.
        activity = context as? FragmentActivity
    }

    fun requireActivity(): FragmentActivity =
        activity ?: throw IllegalStateException("Fragment $this not attached to an activity.")
}
