/*
 * Maps each locale code to its raw resource id; only "ru" has one.
 */
package app.locale

import yo.app.R

/**
 * The raw resources of the locales that the program has, by locale code.
 */
object RawLocaleIds {
    fun getIds(): Map<String, Int> = mapOf("ru" to R.raw.locale)
}
