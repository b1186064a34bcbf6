/*
 * Builds the overflow menu as a fixed sequence of rows, each kept or skipped by the setters' state
 * or by global flags, the licence or the remote config. The setters only store values; items
 * changes only when refresh runs, so callers refresh after changing state.
 */
package menu

import android.content.res.Configuration
import i18n.Localization
import p5.AppFlags
import p5.Debug
import yo.lib.mp.model.YoModel

/**
 * A row of the overflow menu: an item (type 0) that acts by its [id], or a header (type 1).
 */
class MenuItem(val type: Int, val id: String, val label: String?)

/**
 * The overflow menu's rows for the window's state: [refresh] makes [items] from what the setters
 * gave.
 */
class MenuViewModel {
    /**
     * Replaced whole by each refresh, never changed in place.
     */
    var items: List<MenuItem> = emptyList()
        private set

    private var landscapeMode = false
    private var pageId: String? = null
    private var radarAvailable = false
    private var weatherVisible = true
    /**
     * Until the setters run, the state is portrait, weather shown, no radar and no landscape mode.
     */
    private var screenOrientation = Configuration.ORIENTATION_PORTRAIT

    fun setLandscapeMode(value: Boolean) { landscapeMode = value }
    fun setPageId(value: String?) { pageId = value }
    fun setRadarAvailable(value: Boolean) { radarAvailable = value }
    fun setWeatherVisible(value: Boolean) { weatherVisible = value }
    fun setScreenOrientation(value: Int) { screenOrientation = value }

    /**
     * The radar when there is one, the landscape's settings for a landscape (not a picture) outside
     * the editor, "Show weather" while the weather is hidden, the wallpaper in portrait, the full
     * version while the licence is free, the promotion when the remote config names one, and the
     * debug tools in their builds.
     */
    fun refresh() {
        val list = ArrayList<MenuItem>()
        // Label keys go through Localization; a hidden row is left out entirely rather than
        // disabled.
        fun add(id: String, label: String, shown: Boolean = true) {
            if (shown) list.add(MenuItem(0, id, Localization.get(label)))
        }
        add("radar", "Radar", radarAvailable)
        add("store_shots", "Screenshots", AppFlags.screenshot)
        add("location_search", "Search")
        add("landscape", "Landscape", landscapeMode && pageId != "editLandscape")
        add("video_capture", "Video capture", Debug.development)
        add("report_weather", "Report weather")
        add("weather", "Show weather", !weatherVisible)
        add("settings", "Settings")
        add("update_weather", "Update weather")
        add("share", "Share")
        // The header is always added, so a refresh always yields it along with the unconditional
        // rows.
        list.add(MenuItem(1, "more", Localization.get("More")))
        add("help", "Help")
        add("rate", "Rate")
        add("wallpaper", "Wallpaper", screenOrientation != Configuration.ORIENTATION_LANDSCAPE)
        add("buy_unlimited", "Get Full Version", YoModel.licenseManager.isFree())
        // A null from the remote config hides this row; any value shows it.
        add("notification", "Notifications", YoModel.remoteConfig.getString("overflow_notification_url") != null)
        add("test", "Test", Debug.isTest)
        add("debug", "Debug", AppFlags.debug)
        items = list
    }
}
