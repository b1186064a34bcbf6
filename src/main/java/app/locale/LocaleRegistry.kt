/*
 * Splits a text-resource locale into data and actions. LocaleInfo holds each locale's codes, its
 * region and any city-name overrides. localeInfos is built lazily and currently holds one Russian
 * entry. findLocaleInfo maps a platform locale string to one of those entries. applyLocale then
 * loads that entry's strings at once. It also posts a task that later sets the unit system and
 * time format on the dispatcher.
 */
package app.locale

import core.AppContextProvider
import p5.Log
import p5.Platform
import timeformat.DateFormatter
import timeformat.TimeFormatHolder
import i18n.LocaleCache
import i18n.Localization
import units.Formatter
import yo.app.R
import yo.host.HostApp

object LocaleRegistry {

    /**
     * The lookup code is displayName if it is set, else language. A null region counts as "metric"
     * in applyLocale. cities holds this locale's city-name overrides, keyed by shot id.
     */
    class LocaleInfo {
        var language: String? = null
        var displayName: String? = null
        var region: String? = null

        val cities = mutableMapOf<String, String>()

        /**
         * The locale's own override wins, then the shared defaults apply. For example, ru has no
         * entry for "ocean_sunrise", so it gets the default. An id in neither map makes
         * checkNotNull throw IllegalStateException.
         */
        fun getCityName(shotId: String): String {
            val current = cities[shotId]
            return checkNotNull(current ?: cityNames[shotId])
        }

        val shotIds = mutableMapOf<String, String>()

        companion object {
            private val cityNames = mapOf(
                "1" to "Oxford",
                "2" to "Oxford",
                "3" to "New York",
                "4" to "Bali",
                "5" to "Tokyo",
                "6" to "Prague",
                "7" to "Mansfield",
                "8" to "Innsbruck",
                "9" to "New York",
                "10" to "Budapest",
                "11" to "Oxford",
                "12" to "Oxford",
                "13" to "Prague",
                "ocean_sunrise" to "Atlantic Ocean"
            )
        }
    }

    /**
     * The list is built once, on first access. findLocaleInfo falls back to index 0, so the list
     * must not be empty.
     */
    val localeInfos: ArrayList<LocaleInfo> by lazy(::buildLocaleInfos)

    private fun buildLocaleInfos(): ArrayList<LocaleInfo> {
        val localeInfos = ArrayList<LocaleInfo>()

        val ru: LocaleInfo = LocaleInfo()
        ru.language = "ru"
        ru.cities["1"] = "\u0415\u043a\u0430\u0442\u0435\u0440\u0438\u043d\u0431\u0443\u0440\u0433"
        ru.cities["3"] = "\u041d\u044c\u044e-\u0419\u043e\u0440\u043a"
        ru.cities["4"] = "\u0411\u0430\u043b\u0438"
        ru.cities["5"] = "\u0422\u043e\u043a\u0438\u043e"
        ru.cities["6"] = "\u041f\u0440\u0430\u0433\u0430"
        ru.cities["7"] = "\u041c\u0430\u043d\u0441\u0444\u0438\u043b\u0434"
        ru.cities["8"] = "\u0418\u043d\u0441\u0431\u0440\u0443\u043a"
        ru.cities["9"] = "\u041c\u043e\u0441\u043a\u0432\u0430"
        ru.shotIds.put("9", "2532")
        ru.cities["10"] = "\u0411\u0443\u0434\u0430\u043f\u0435\u0448\u0442"
        ru.cities["11"] = "\u0415\u043a\u0430\u0442\u0435\u0440\u0438\u043d\u0431\u0443\u0440\u0433"
        ru.cities["12"] = "\u0415\u043a\u0430\u0442\u0435\u0440\u0438\u043d\u0431\u0443\u0440\u0433"
        ru.region = "russia"
        localeInfos.add(ru)

        return localeInfos
    }

    @JvmStatic
    fun applyLocale(localeInfo: LocaleInfo) {
        // Throws IllegalStateException if both displayName and language are null.
        val code = checkNotNull(localeInfo.displayName ?: localeInfo.language)
        val context = AppContextProvider.getContext()
        var id = R.raw.locale
        // The assignment inside let yields Unit, which is non-null, so run executes only when the
        // code has no raw id. In that case the method logs and returns before loading anything,
        // and the current locale stays active.
        RawLocaleIds.getIds()[code]?.let { id = it } ?: run {
            Log.log("locale not found, $code")
            return
        }
        val inputStream = context.getResources().openRawResource(id)
        HostApp.getInstance().getLocaleLoader().load(inputStream, code)
        Localization.setLocale(code)
        LocaleCache.update()

        // A region of null becomes "metric", which is passed straight to Formatter.setUnitSystem.
        val region = (localeInfo.region ?: "metric")

        // Unit and time-format changes run later on the dispatcher. So right after applyLocale
        // returns, the strings already use the new locale but the formats may not yet.
        val task = {
            Formatter.setUnitSystem(region)

            var timeFormat = DateFormatter.create("H:mm:ss")
            if (localeInfo.language == "en_us") {
                // Only the exact language "en_us" gets the 12-hour "h:mm:ss" pattern. Every other
                // locale keeps the 24-hour "H:mm:ss" pattern.
                timeFormat = DateFormatter.create("h:mm:ss")
            }
            TimeFormatHolder.setTimeFormat(checkNotNull(timeFormat))
        }

        Platform.getDispatcher().post(task)
    }

    fun findLocaleInfo(locale: String): LocaleInfo {
        // Normalises the input to match the stored language codes, e.g. "en-US" becomes "en_us".
        val code = locale.replace("-", "_").lowercase()
        var name: String = Localization.getLanguage(locale)
        var result: LocaleInfo? = null
        for (item in localeInfos) {
            if (item.language == code) {
                return item
            }
            // An exact code match returns at once. Otherwise a name match is kept, and a later
            // name match overwrites an earlier one.
            if ((item.displayName ?: item.language) == name) {
                result = item
            }
        }
        // Any unmatched locale falls back to the first entry.
        return result ?: localeInfos[0]
    }
}
