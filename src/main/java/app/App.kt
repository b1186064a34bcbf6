/*
 * Publishes the running Application through a static instance once onCreate has run, so code
 * without a context can reach it.
 */
package app

import android.app.Application
import android.content.Context

/**
 * The program's Application, as the parts that don't know the host reach it: the running
 * instance and its context.
 */
abstract class App : Application() {
    val context: Context
        get() = this

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        /**
         * Reading it before onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App
            private set
    }
}
