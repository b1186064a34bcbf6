/*
 * Drives the home screen's overflow popup. open() copies current screen state into a
 * fragment-scoped MenuViewModel, inflates a layout with three buttons and a list built from
 * viewModel.items, sizes the list to its widest row, and shows the window at a top corner of the
 * main content. List taps go to onItemClick, which matches the item id to one action and then
 * closes the popup; button taps go to onClick. The popupWindow field is the shared open/closed
 * state: dismissPopup clears it, and open() refuses a second window while it is set. An
 * orientation listener closes the popup on rotation, and release() unregisters that listener.
 */
package app.overflowmenu

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders

import device.ChatLauncher

import c7.TimeUtils

import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.TaskThread

import menu.MenuItem
import menu.MenuViewModel

import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.options.GeneralOptions

import p5.Log
import p5.Platform
import i18n.Localization
import license.LicenseDialogs
import analytics.Analytics
import logging.Logger
import ui.PopupStyler

/**
 * Holds the host fragment for its whole life. Most actions delegate to HomeFragment or its
 * mainScreen, and the activity is fetched on demand rather than stored.
 */
class OverflowMenuController(val fragment: HomeFragment) : View.OnClickListener {
    private var taskQueue: TaskThread? = Platform.getMainThread()
    private var popupWindow: PopupWindow? = null
    private val debugMenu = BoundsUtil(this)
    /**
     * Last orientation seen from the dispatcher. It starts at 0, so the first event with a
     * different value counts as a change and closes an open popup.
     */
    private var orientation: Int = 0
    private val surpriseAction = SurpriseAction(this)
    val viewModel : MenuViewModel
    private val orientationListener= object : EventListener<OrientationEvent> {
        override fun onEvent(value: OrientationEvent) {
            // Repeated events carrying the same orientation are ignored, so only a real change
            // closes the menu.
            if (orientation != value.info.orientation) {
                orientation = value.info.orientation
                if (popupWindow != null) {
                    dismissPopup()
                }
            }
        }
    }


    /**
     * The listener is added only when the host is MainActivity, which matches the removal in
     * release(). The view model comes from ViewModelProviders keyed on the fragment, so it is
     * shared with any other code that asks the same fragment for MenuViewModel.
     */
    init {
        val activity  = fragment.requireActivity()
        if (activity is MainActivity) {
            activity.orientationDispatcher.addListener(orientationListener)
        }
        viewModel = ViewModelProviders.of(fragment).get(MenuViewModel::class.java)
    }

    /**
     * With no window open, this only clears an already-null field, but onOverflowMenuClosed still
     * runs on every call, including calls from release() and from the window's dismiss listener.
     */
    private fun dismissPopup() {
        popupWindow?.dismiss()
        popupWindow = null
        fragment.onOverflowMenuClosed()
    }

    /**
     * Resolves the main location to a city id, strips it with LocationId.stripGnOrNull, and maps
     * three known ids to chat links. Any other id, including null, falls to the else branch and
     * yields null.
     */
    private fun getChatUrl(): String? {
        val mainResolvedId = fragment.mainScreen.locationHolder.location.mainResolvedId

        val locationId = YoModel.locationManager.resolveCityIdOrNull(mainResolvedId)
        val observedLocationId = LocationId.stripGnOrNull(locationId)

        val url = when (observedLocationId) {
            "498817" -> "https://t.me/joinchat/EXAMPLE_CHAT_1"
            "703448" -> "https://t.me/joinchat/EXAMPLE_CHAT_3"
            "524901" -> "https://t.me/joinchat/EXAMPLE_CHAT_2"
            else -> null
        }
        return url
    }

    /**
     * Rows are looked up by position in viewModel.items, the same list the adapter was built from
     * in open(). Each id is compared with == to a distinct literal, so at most one action runs per
     * tap even though the if and when blocks are independent. An unknown id runs no action and
     * just closes the popup.
     */
    private fun onItemClick(parent: AdapterView<*>?, itemView: View, position: Int, id: Long) {
        val item = viewModel.items.get(position) as MenuItem
        // header rows are not clickable
        if (item.type == 1) {
            return
        }
        val itemId = item.id
        val mainScreen = fragment.mainScreen
        if (itemId == "radar") {
            Analytics.logEvent("radar_menu_action", null)
            fragment.mainScreen.radarController.open()
        }
        if (itemId == "store_shots") {
            mainScreen.screenshots.save()
        }
        when {
            itemId == "location_search" -> {
                fragment.openLocationSearch()
            }
            itemId == "landscape" -> {
                Analytics.logEvent("action", hashMapOf("name" to "menu_open_landscape"))
                Analytics.logEvent("landscape_menu_action", null)
                fragment.mainScreen.openLandscapeSettings()
            }
            // After release taskQueue is null, and the capture task is silently dropped.
            itemId == "video_capture" -> {
                taskQueue?.post(VideoCaptureTask(mainScreen))
            }
            itemId == "report_weather" -> {
                fragment.reportWeather()
            }
            itemId == "weather" -> {
                fragment.showWeather()
            }
            itemId ==  "chat" -> {
                openChat()
            }
        }
        if (itemId == "settings") {
            fragment.openSettings()
        }
        when {
            itemId == "update_weather" -> {
                updateWeather()
            }
            itemId ==  "share" -> {
                shareApp()
            }
            itemId == "help" -> {
                fragment.openHelp()
            }

            itemId == "rate" -> {
                Analytics.logEvent("action", hashMapOf("name" to "menu_rate"))
                // The click time is recorded before the flag check, so it is stored on both paths.
                GeneralOptions.setRateClickedGmt(TimeUtils.getCurrentGmt())
                // When five_star_trick is false, this opens the rate prompt and returns before the
                // dismissPopup call at the end. Otherwise ratingPrompt is shown and the menu then
                // closes.
                if (!YoModel.remoteConfig.getBoolean("five_star_trick") ) {
                    fragment.openRatePrompt()
                    return
                }
                fragment.ratingPrompt.show()
            }
            itemId == "wallpaper" -> {
                Analytics.logEvent("action", hashMapOf("name" to "menu_open_wallpaper"))
                fragment.openWallpaper()
            }
            itemId == "buy_unlimited" -> {
                // In sale mode, the sale dialog replaces the buy dialog and no click event is
                // logged. The logged label falls back to an empty string when the item has none.
                if (YoModel.licenseManager.isSaleMode) {
                    LicenseDialogs.showSaleDialog(fragment.requireActivity(), false)
                } else {
                    Analytics.logEvent("menu_buy_unlimited_click", hashMapOf("label" to  (item.label ?: "")));
                    LicenseDialogs.showBuyDialog(fragment.requireActivity(), 0, 22)
                }
            }
            itemId == "notification" -> {
                val notificationPromoUrl = YoModel.remoteConfig.getString("overflow_notification_url")
                // Nothing happens when the remote string is null. If no app can open the URI,
                // startActivity throws ActivityNotFoundException and a localized error toast is
                // shown instead.
                if (notificationPromoUrl != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(notificationPromoUrl)
                    try {
                        activity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(activity, Localization.getString("Error"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        if (itemId == "test") {
            fragment.testController.run()
        }
        if (itemId == "debug") {
            debugMenu.show()
        }
        // Reached by every non-header tap except the rate path that returns early.
        dismissPopup()
    }

    private fun shareApp() {
        Analytics.logEvent("action", hashMapOf("name" to "menu_share"))
        fragment.shareApp()
    }

    private fun updateWeather() {
        Log.info("OverflowMenuController.onUpdateWeather()")
        Analytics.logEvent("action", hashMapOf("name" to "menu_update_weather"))
        fragment.mainScreen.controller.updateWeather()
    }

    /**
     * Used as the window's dismiss listener, so closing by an outside touch also clears the field
     * and notifies the fragment.
     */
    private fun onDismissed() = dismissPopup()

    /**
     * A missing link is reported to Logger as an IllegalStateException and nothing is launched.
     * This happens whenever the current city is not one of the three in getChatUrl.
     */
    private fun openChat() {
        val url = getChatUrl()
        if (url == null) {
            Logger.error(IllegalStateException("chat url is null"))
            return
        }
        ChatLauncher.openChat(url)
    }

    /**
     * refresh() is called after every setter. Landscape mode is on only when a current landscape
     * exists and its manifest type is not "picture"; a null landscape gives false.
     */
    private fun bindMenuState() {
        val homeScreen = fragment.mainScreen
        val landscape = homeScreen.controller.model.place.holder.landscape.getCurrent()
        viewModel.setLandscapeMode(landscape != null && landscape.manifest.type != "picture")
        viewModel.setPageId(homeScreen.pageId)
        viewModel.setRadarAvailable(homeScreen.radarController.isAvailable())
        viewModel.setWeatherVisible(fragment.isWeatherVisible())
        viewModel.setScreenOrientation(fragment.requireActivity().resources.configuration.orientation)
        viewModel.refresh()
    }

    /**
     * This must run before the fragment loses its activity, because requireActivity throws once it
     * is detached. An open menu closes with it.
     */
    fun release() {
        dismissPopup()
        val hostActivity = fragment.requireActivity()
        if (hostActivity is MainActivity) {
            hostActivity.orientationDispatcher.removeListener(orientationListener)
        }
        taskQueue = null
    }

    /**
     * Initialized after the init block has run, so only code that runs after construction, such as
     * open(), may read it.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        onItemClick(parent, view, position, id)
    }

    /**
     * Calls requireActivity on each access, so it throws once the fragment is detached.
     */
    val activity: Activity get() = fragment.requireActivity()

    fun openAlarmSettings() {
        Log.info("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.launch(activity)
    }

    /**
     * Each button closes the popup before starting its action. Views with any other id are
     * ignored.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.refresh) {
            dismissPopup()
            updateWeather()
        } else if (id == R.id.alarm) {
            dismissPopup()
            openAlarmSettings()
        } else if (id == R.id.surprise) {
            dismissPopup()
            surpriseAction.trigger()
        }
    }
    fun open() {
        Log.info("OverflowMenuController.open()")
        // bindMenuState runs even when a popup is already open; the duplicate open is then logged
        // and refused.
        bindMenuState()
        if (popupWindow != null) {
            Logger.error(IllegalStateException("Popup menu is already open"))
            return
        }

        Platform.getSystem().flush()

        val view = fragment.layoutInflater.inflate(R.layout.overflow_menu_layout, null)


        val refresh = view.findViewById<View>(R.id.refresh)
        refresh.setOnClickListener(this)

        val alarm = view.findViewById<View>(R.id.alarm)
        // Unsupported alarms make the button GONE, so it takes no space in the layout.
        alarm.visibility = if (YoModel.isAlarmClockSupported()) View.VISIBLE else View.GONE
        alarm.setOnClickListener(this)

        val surpriseBtn = view.findViewById<View>(R.id.surprise)
        surpriseBtn.setOnClickListener(this)

        val list = view.findViewById<ListView>(R.id.overflow_menu_list)
        val adapter = MenuAdapter(activity, viewModel.items)
        list.adapter = adapter
        list.onItemClickListener = itemClickListener

        // make the list 5% wider than its widest item
        val maxWidth = MenuSizer.measureMaxWidth(fragment.requireActivity(), adapter)
        list.layoutParams.width = (maxWidth * 1.05f).toInt()

        val popupWindow = PopupWindow(fragment.activity)
        popupWindow.contentView = view
        popupWindow.width = 500
        popupWindow.height = 500
        // Focusable plus outside-touchable lets a tap outside the window close it, and that
        // dismissal reaches onDismissed.
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(fragment.requireActivity().resources.getDrawable(R.drawable.overflow_rect))
        popupWindow.isOutsideTouchable = true
        PopupStyler.setCornerRadius(popupWindow, 8f)
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        popupWindow.setOnDismissListener { onDismissed() }

        val anchor = activity.findViewById<View>(R.id.main_content)
        val density = fragment.mainScreen.renderer.stage.uiManager.dpiScale
        // Both offsets are 4 dp converted to pixels. With a dpiScale of 2.625 this gives 10.5,
        // which truncates to 10 px.
        val offset = (4 * density).toInt()
        popupWindow.animationStyle = R.style.PopupAnimation
        try {
            // The gravity is TOP with RIGHT, or TOP with LEFT for right-to-left locales, so the
            // offsets count from the end corner of the layout direction. A failure is only logged.
            popupWindow.showAtLocation(anchor, Gravity.TOP or if (Localization.isRtl) Gravity.LEFT else Gravity.RIGHT, offset, offset)
        } catch (e: Exception) {
            Log.error(e)
        }
        // The field is set whether showAtLocation returned normally or its exception was logged.
        this.popupWindow = popupWindow
        RewardedVideoWithFallbackViewModel.requestAdOwnersToLoad()
    }

    companion object MenuSizer {

        /**
         * Measures each row with UNSPECIFIED specs so it takes its natural width, and keeps the
         * largest. UNSPECIFIED also works as a full measure spec, since it encodes that mode with
         * size 0. The view from one position is passed back as convertView for the next, and the
         * FrameLayout only serves as the parent and is never attached. An empty adapter runs no
         * iterations and returns 0.
         */
        fun measureMaxWidth(context: Context, adapter: Adapter): Int {
            val dummyParent = FrameLayout(context)
            var dummyView: View? = null
            val dummyWidthMeasureSpec = View.MeasureSpec.UNSPECIFIED
            val dummyHeightMeasureSpec = View.MeasureSpec.UNSPECIFIED

            var maxWidth = 0
            for (i in 0..adapter.count - 1) {
                dummyView = adapter.getView(i, dummyView, dummyParent)
                dummyView.measure(dummyWidthMeasureSpec, dummyHeightMeasureSpec)
                val measuredWidth = dummyView.measuredWidth
                if (measuredWidth > maxWidth) maxWidth = measuredWidth
            }
            return maxWidth
        }


    }
}
