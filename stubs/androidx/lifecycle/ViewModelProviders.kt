package androidx.lifecycle

import androidx.fragment.app.Fragment
import java.util.WeakHashMap

/**
 * Stand-in for AndroidX's ViewModelProviders (AndroidX is not served here): each fragment keeps
 * one instance of each view-model class, made on first request.
 */
object ViewModelProviders {
    private val providers = WeakHashMap<Fragment, ViewModelProvider>()

    @JvmStatic
    fun of(fragment: Fragment): ViewModelProvider = providers.getOrPut(fragment) { ViewModelProvider() }
}

class ViewModelProvider {
    private val models = HashMap<Class<*>, Any>()

    fun <T : Any> get(modelClass: Class<T>): T = modelClass.cast(models.getOrPut(modelClass) { modelClass.getDeclaredConstructor().newInstance() })
}
