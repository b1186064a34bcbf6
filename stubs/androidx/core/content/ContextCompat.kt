package androidx.core.content

import android.content.Context
import android.graphics.drawable.Drawable

/**
 * Stand-in for AndroidX's ContextCompat (AndroidX is not served here): the calls the program
 * makes, answered by the platform's own methods.
 */
object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)

    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)
}
