/*
 * Runs a widget settings screen. It loads the saved widget preferences and clones them into a
 * preview copy. Switches, the transparency seek bar and the preview panel edit only that copy, and
 * each edit re-renders the widget preview through a controller. The create button, or a pause on
 * an existing widget, writes the preview values back to the saved preferences and configures the
 * widget. The setters must run before initViews, and onDestroy releases the controller, panel,
 * wallpaper and permission helper.
 */
package yo.widget

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import id.PermissionHelper
import widgethost.ConfigurationState
import sizing.WidgetSizes as WidgetOptions
import widgethost.WidgetProvider
import widgetcontroller.RefreshableWidgetController
import p5.Log
import resources.Dimens
import resources.MenuIcons
import i18n.Localization
import rs.lib.mp.event.EventListener
import yo.app.R
import yo.host.Host
import yo.host.HostApp
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.location.ui.mp.search.LocationPickerActivity
import yo.ui.view.YoSwitch
import yo.widget.WidgetPreferences as WidgetInfos
import display.DisplayUtil as DimensionUtils
import views.ViewUtils
import p5.Debug
import debug.Assert

/**
 * The hosting activity must forward its onActivityResult, onRequestPermissionsResult, onPause and
 * onDestroy calls here. The FragmentActivity is kept only as a plain Activity.
 */
class WidgetConfigurator(activity: FragmentActivity) {
    private val activity: Activity = activity

    private val permissionHelper = PermissionHelper(activity)

    /**
     * Runs instead of returning an activity result when locked; saveAndFinish requires it to be
     * set in that case.
     */
    private var _finishAction: Runnable? = null

    /**
     * Visibility flags for the show-location, show-controls and font sections; a default instance
     * is used until setConfigurationState replaces it.
     */
    private var configurationState = ConfigurationState()

    /**
     * Provider kinds 1, 2, 5 and 6 count as special (see isSpecialProviderType); kind 3 forces
     * controls off for new widgets and, like the special kinds, puts the panel in limited mode.
     */
    private var providerType: Int = 0

    /**
     * When true, the create button is shown, the controls switch is seeded from the global
     * default, and onPause does not save.
     */
    private var newWidget: Boolean = false

    /**
     * When true, the location section and controls switch are hidden, and saveAndFinish runs the
     * finish action instead of setting a result.
     */
    private var locked = false
    private var widgetId: Int = 0

    /**
     * Starts as "#home" in setupControls, then takes the saved entry's id for existing widgets or
     * the picked id; "#home" is what triggers the background location check.
     */
    private var locationId: String? = null

    private lateinit var toShowControls: YoSwitch
    private lateinit var toShowLocation: YoSwitch
    private lateinit var boldFont: YoSwitch
    private lateinit var isRoundedCorners: YoSwitch
    private lateinit var backgroundAlphaSeekBar: SeekBar
    private lateinit var locationName: TextView
    /**
     * Non-null only while the location notice is showing; HostResultHandler reads its result code
     * and clears it.
     */
    private var host: Host? = null
    private lateinit var widgetController: WidgetController
    private lateinit var widgetInfos: WidgetInfos
    /**
     * Cloned copy of widgetInfos that receives all live edits; values reach widgetInfos only in
     * saveWidgetSettings.
     */
    private lateinit var previewWidgetInfos: WidgetInfos

    private val previewPanel: Container = Container(activity)

    /**
     * Reads locked, configurationState, widgetId, providerType and newWidget, so all setters must
     * be called first. Each switch gets its initial state before its listener is attached, because
     * the listeners call updatePreview and widgetController does not exist until
     * createWidgetController near the end.
     */
    fun initViews() {
        val locationTitle = activity.findViewById<View>(R.id.location_title) as TextView
        locationTitle.setText(Localization.translate("Location"))
        locationTitle.setVisibility(if (this.locked) View.GONE else View.VISIBLE)

        this.locationName = activity.findViewById<TextView>(R.id.location_name)
        this.locationName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@WidgetConfigurator.openLocationPicker()
            }
        })

        activity.findViewById<View>(R.id.location_property).setVisibility(if (this.locked) View.GONE else View.VISIBLE)

        this.boldFont = activity.findViewById<YoSwitch>(R.id.bold_font)
        this.boldFont.setText(Localization.translate("Bold font"))
        this.toShowLocation = activity.findViewById<YoSwitch>(R.id.show_location)
        // The switch appears only if the configuration enables it, and it starts checked only when
        // not locked.
        this.toShowLocation.setVisibility(if (this.configurationState.showLocationEnabled) View.VISIBLE else View.GONE)
        if (!this.locked) {
            this.toShowLocation.setText(Localization.translate("Show Location"))
            this.toShowLocation.setChecked(true)
        }

        this.toShowControls = activity.findViewById<YoSwitch>(R.id.show_controls_switch)
        this.toShowControls.setText(Localization.translate("Show controls"))
        this.toShowControls.setVisibility(if (this.configurationState.showControlsEnabled) View.VISIBLE else View.GONE)
        if (this.locked) {
            this.toShowControls.setVisibility(View.GONE)
        }

        val weatherIconsLabel = activity.findViewById<View>(R.id.weather_icons_label) as TextView
        weatherIconsLabel.setText(Localization.translate("Weather icons"))
        val themeLabel = activity.findViewById<TextView>(R.id.theme_label)
        themeLabel.setText(Localization.translate("Theme"))

        this.widgetInfos = HostApp.getInstance().getWidgetModel().getWidgetInfos()
        var widgetInfo = widgetInfos.findById(widgetId)
        // A widget with no saved entry, such as a new one, gets a fresh entry bound to the home
        // location.
        if (widgetInfo == null) {
            widgetInfo = WidgetInfo(widgetId, providerType, "#home")
        }

        this.boldFont.setChecked(this.widgetInfos.boldText)
        this.boldFont.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                previewWidgetInfos.boldText = isChecked
                updatePreview()
            }
        })

        // The preview copy receives this widget's entry. This lets findById(widgetId) on the copy
        // succeed, which the controls listener, setupControls and onLocationPicked rely on; the
        // saved collection is not given the entry here.
        val copy = this.widgetInfos.clone()
        this.previewWidgetInfos = copy as WidgetInfos
        this.previewWidgetInfos.add(widgetInfo)

        previewPanel.setWidgetInfos(widgetInfos)
        previewPanel.setPreviewWidgetInfos(previewWidgetInfos)
        previewPanel.setLimitedMode(isSpecialProviderType() || providerType == 3)
        previewPanel.setup()

        // A new widget inherits the global showControls default, except provider kind 3, which is
        // forced off. An existing widget shows its own stored flag.
        if (this.newWidget) {
            var controlsVisible = widgetInfos.showControls
            if (providerType == 3) {
                controlsVisible = false
            }
            toShowControls.setChecked(controlsVisible)
            widgetInfo.setShowControls(controlsVisible)
        } else {
            toShowControls.setChecked(widgetInfo.isShowControls())
        }

        this.toShowControls.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                val wi = checkNotNull(previewWidgetInfos.findById(widgetId))
                wi.setShowControls(isChecked)
                updatePreview()
            }
        })

        // Must be assigned before setupControls, which reads and wires the seek bar.
        this.backgroundAlphaSeekBar = activity.findViewById<View>(R.id.background_alpha_seekBar) as SeekBar
        val iconSetId = this.widgetInfos.getIconSetId()
        previewPanel.setSelectedIconSetId(iconSetId)

        val alphaLabel = activity.findViewById<TextView>(R.id.background_alpha_label)
        alphaLabel.setText(Localization.translate("Transparency"))

        this.isRoundedCorners = activity.findViewById<YoSwitch>(R.id.rounded_corners)
        // From Android 12 (S) the switch is hidden and rounded corners are forced on in both the
        // saved and preview collections; below it the user chooses.
        val supportsRoundedCorners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ViewUtils.setVisible(this.isRoundedCorners, !supportsRoundedCorners)
        if (supportsRoundedCorners) {
            this.widgetInfos.hasRoundedCorners = true
            this.previewWidgetInfos.hasRoundedCorners = true
        }
        this.isRoundedCorners.setChecked(this.widgetInfos.hasRoundedCorners)
        this.isRoundedCorners.setText(Localization.translate("Rounded corners"))
        this.isRoundedCorners.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                previewWidgetInfos.hasRoundedCorners = isChecked
                refreshWidgetIfNeeded()
                updatePreview()
            }
        })

        // Only new widgets show the button, though setupControls still wires its click handler.
        val createWidgetButton = activity.findViewById<View>(R.id.create_widget_button)
        createWidgetButton.visibility = if (this.newWidget) View.VISIBLE else View.GONE

        // setupControls needs previewWidgetInfos and the seek bar. createWidgetController renders
        // the first preview. The panel listeners are added afterwards so icon and theme events
        // find a live controller.
        this.setupControls()
        this.createWidgetController()
        previewPanel.getOnIconSetChange().add(weatherIconsListener)
        previewPanel.getOnThemeChange().add(themeListener)
        this.updateFontSection(previewPanel.getSelectedTheme())
    }

    /**
     * Any exception from the wallpaper manager yields null, and the preview background image is
     * then left as it was.
     */
    private fun loadWallpaper(): Drawable? {
        val wpman = WallpaperManager.getInstance(activity)
        try {
            return wpman.getDrawable()
        } catch (t: Exception) {
            return null
        }
    }

    /**
     * The controller is built for providerType from this widget's preview entry and reads the
     * preview copy. Updates and saving are off and preview mode is on, so edits stay out of stored
     * state, and each onChange event re-renders the preview.
     */
    private fun createWidgetController() {
        val pv = activity.findViewById<ImageView>(R.id.preview_background)
        val wallpaper: Drawable? = this.loadWallpaper()
        if (wallpaper != null) pv.setImageDrawable(wallpaper)

        val vars = previewWidgetInfos.findById(widgetId)

        val hostApp = HostApp.getInstance()
        this.widgetController = hostApp.getWidgetManager().createWidgetControllerForProviderId(activity, providerType, vars)
        this.widgetController.setWidgetInfos(this.previewWidgetInfos)
        this.widgetController.setUpdatesEnabled(false)
        this.widgetController.setSaveEnabled(false)
        this.widgetController.onChange.add(object : EventListener<Any> {
            override fun onEvent(value: Any) {
                this@WidgetConfigurator.updatePreview()
            }
        })
        this.widgetController.setPreviewMode(true)
        this.widgetController.start()
        this.updatePreview()
    }

    fun setProviderType(value: Int) {
        this.providerType = value
    }

    fun setConfigurationState(configurationState: ConfigurationState) {
        this.configurationState = configurationState
    }

    /**
     * Any view id other than background_color is treated as the text color target.
     */
    fun onColorSelected(mainViewId: Int, color: Int) {
        refreshWidgetIfNeeded()
        if (mainViewId == R.id.background_color) {
            setBackgroundColor(color)
        } else {
            setTextColor(color)
        }
    }

    private val weatherIconsListener = object : EventListener<String> {
        override fun onEvent(value: String) {
            previewWidgetInfos.setIconSetId(value)
            updatePreview()
        }
    }

    /**
     * For any theme except custom, the seek bar is synced to the preview alpha as (1 − alpha) ×
     * 100, e.g. alpha 0.75 gives progress 25. If the progress changes, the seek bar listener fires
     * too, since it ignores fromUser. The font section is then re-evaluated for the new theme.
     */
    private val themeListener = object : EventListener<WidgetInfos.Theme> {
        override fun onEvent(value: WidgetInfos.Theme) {
            if (WidgetInfos.Theme.THEME_CUSTOM.id != value.id) {
                val alpha = previewWidgetInfos.getBackgroundAlpha()
                backgroundAlphaSeekBar.progress = ((1.0f - alpha) * 100).toInt()
            }
            refreshWidgetIfNeeded()
            updatePreview()
            updateFontSection(value)
        }
    }

    /**
     * Only controllers implementing RefreshableWidgetController are refreshed; any other
     * controller makes this a no-op.
     */
    private fun refreshWidgetIfNeeded() {
        (widgetController as? RefreshableWidgetController)?.refresh()
    }

    /**
     * Refreshes the widget manager's controller for widgetId, not the preview controller; a
     * missing or non-refreshable one is ignored.
     */
    private fun refreshHostWidget() {
        val remoteController = HostApp.getInstance().getWidgetManager().findWidgetController(widgetId)
        (remoteController as? RefreshableWidgetController)?.refresh()
    }

    /**
     * Every call rebuilds the remote views and replaces the holder's child, so it is the single
     * path that shows an edit. It throws if the controller returns no views, and it sizes the
     * holder from the system's options for widgetId, falling back to the provider defaults when
     * those are absent or invalid.
     */
    private fun updatePreview() {

        val host = activity.findViewById<View>(R.id.preview)
        val previewHolder = activity.findViewById<ViewGroup>(R.id.preview_holder)

        val views = widgetController.createRemoteViews()
            ?: throw IllegalStateException("remoteViews is null")

        val host_widget_manager = HostApp.getInstance().getWidgetManager()
        val androidWidgetManager = AppWidgetManager.getInstance(activity)
        var widgetOptions = androidWidgetManager.getAppWidgetOptions(widgetId)?.let {
            WidgetOptions(it)
        }
        if (widgetOptions == null || !widgetOptions.isValid()) {
            widgetOptions = host_widget_manager.getDefaultWidgetOptions(activity, providerType)
        }
        widgetOptions = checkNotNull(widgetOptions)

        widgetController.setWidgetOptions(widgetOptions)

        // Inflates with previewHolder as parent for layout params only; the view is attached at
        // the end, after the old child is removed.
        val child = views.apply(activity.applicationContext, previewHolder)

        val portrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        // Portrait pairs minWidth with maxHeight, and other orientations pair maxWidth with
        // minHeight, following Android's widget-size option convention.
        val widthDp = if (portrait) widgetOptions.minWidth else widgetOptions.maxWidth
        val heightDp = if (portrait) widgetOptions.maxHeight else widgetOptions.minHeight

        val width = DimensionUtils.dpToPx(activity, widthDp)
        val height = DimensionUtils.dpToPx(activity, heightDp)

        val previewHolderLayoutParams = previewHolder.layoutParams as FrameLayout.LayoutParams

        // Resize the preview holder
        previewHolderLayoutParams.width = width
        previewHolderLayoutParams.height = height
        previewHolder.layoutParams = previewHolderLayoutParams

        // Update the host layout params
        val hostLayoutParams = host.layoutParams as RelativeLayout.LayoutParams
        // The host is the holder height plus the preview padding on top and bottom, e.g. 300 px
        // tall with 16 px padding gives 332 px.
        hostLayoutParams.height = height + (activity.resources.getDimensionPixelSize(Dimens.previewPadding) * 2)
        host.layoutParams = hostLayoutParams

        previewHolder.removeAllViews()

        // On Android 12+ the holder gets the system widget inner corner radius. mutate() keeps the
        // radius change off other users of the shared drawable state, and clipping to the outline
        // rounds the child too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            val backgroundDrawable = checkNotNull(ContextCompat.getDrawable(activity, MenuIcons.widgetBackground))
            val gradientDrawable = backgroundDrawable.mutate() as GradientDrawable
            val rounding = activity.resources.getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius).toFloat()
            gradientDrawable.setCornerRadius(rounding)
            previewHolder.background = gradientDrawable
            previewHolder.setClipToOutline(true)
        }
        previewHolder.addView(child)
    }

    /**
     * Stores the color in the preview copy, marks it selected in the panel and re-renders;
     * setTextColor below follows the same steps.
     */
    private fun setBackgroundColor(color: Int) {
        this.previewWidgetInfos.backgroundColor = color
        previewPanel.setSelectedBackgroundColor(color)
        this.updatePreview()
    }

    private fun setTextColor(color: Int) {
        this.previewWidgetInfos.textColor = color
        previewPanel.setSelectedTextColor(color)
        this.updatePreview()
    }

    fun setFinishAction(value: Runnable?) {
        this._finishAction = value
    }

    /**
     * The font section shows only when the configuration enables it and the theme is not the
     * device theme on a special provider.
     */
    private fun updateFontSection(theme: WidgetInfos.Theme) {

        val fontSection = activity.findViewById<View>(R.id.font_section)
        fontSection!!

        val isDeviceTheme = usesDeviceTheme(theme)
        ViewUtils.setVisible(fontSection, configurationState.fontSectionEnabled && !isDeviceTheme)
    }

    /**
     * On Android 10+ (Q), if background location is denied, the widget follows "#home", and home
     * comes from geolocation or no fixed home is defined, a notice is shown instead. Its result
     * handler may then call saveAndFinish.
     */
    private fun tryCreateWidget() {
        val yoModel = YoModel
        val manager = yoModel.locationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            "#home" == locationId &&
            (manager.isGeoLocationEnabled || !manager.isFixedHomeDefined)) {
            showLocationNotice()
            return
        }
        this.saveAndFinish()
    }

    /**
     * Only THEME_DEVICE on a special provider kind counts; on other providers the device theme
     * does not hide the font section.
     */
    private fun usesDeviceTheme(theme: WidgetInfos.Theme): Boolean {
        if (theme == WidgetInfos.Theme.THEME_DEVICE) {
            return this.isSpecialProviderType()
        }
        return false
    }

    /**
     * For an existing widget the cast throws if its preview entry is missing. The seek bar maps
     * alpha as progress = (1 − alpha) × 100, and the listener inverts it, so progress 25 gives
     * alpha 0.75. The initial progress is set before the listener is attached, because no
     * controller exists yet.
     */
    private fun setupControls() {
        this.locationId = "#home"
        if (!newWidget) {
            val w = previewWidgetInfos.findById(this.widgetId) as WidgetInfo
            locationId = w.locationId
        }
        updateLocationName()
        val savedInfos = HostApp.getInstance().getWidgetModel().getWidgetInfos()
        backgroundAlphaSeekBar.progress = ((1.0f - savedInfos.getBackgroundAlpha()) * 100).toInt()
        previewWidgetInfos.setBackgroundAlpha(savedInfos.getBackgroundAlpha())
        backgroundAlphaSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                val alpha = 1.0f - seekBar.progress / 100f
                previewWidgetInfos.setBackgroundAlpha(alpha)
                refreshWidgetIfNeeded()
                updatePreview()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
        val createWidgetButton = activity.findViewById<Button>(R.id.create_widget_button)
        // The default button text is replaced by "Create Widget" when locked.
        createWidgetButton.setText(Localization.defaultButtonText())
        if (locked) {
            createWidgetButton.setText(Localization.translate("Create Widget"))
        }
        createWidgetButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                tryCreateWidget()
            }
        })
    }

    /**
     * Copies values into the saved collection. Alpha comes from the seek bar, the icon set from
     * the panel, and the switches from their states, and the rest from the preview copy. The
     * device-theme check throws below Android 12 only after alpha, icons, controls and colors have
     * been written. Both preview and live widgets are refreshed, then the widget is configured;
     * saveAndFinish configures it again when unlocked.
     */
    private fun saveWidgetSettings() {
        val hostApp = HostApp.Companion
        val savedInfos = hostApp.getInstance().getWidgetModel().getWidgetInfos()
        val backgroundAlpha = 1.0f - backgroundAlphaSeekBar.progress / 100f
        savedInfos.setBackgroundAlpha(backgroundAlpha)
        savedInfos.setIconSetId(previewPanel.getSelectedIconSetId())
        savedInfos.showControls = toShowControls.isOn()
        savedInfos.backgroundColor = previewWidgetInfos.backgroundColor
        savedInfos.textColor = previewWidgetInfos.textColor
        if (previewWidgetInfos.theme == WidgetInfos.Theme.THEME_DEVICE && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw IllegalArgumentException("Old devices can not have DEVICE theme")
        }
        savedInfos.theme = previewWidgetInfos.theme
        savedInfos.hasRoundedCorners = previewWidgetInfos.hasRoundedCorners
        savedInfos.boldText = boldFont.isOn()
        refreshWidgetIfNeeded()
        refreshHostWidget()

        val glsWidgetManager = hostApp.getInstance().getWidgetManager()
        glsWidgetManager.configureWidget(this.providerType, this.widgetId, this.locationId, this.toShowControls.isOn())
    }

    /**
     * The intent addresses WidgetProvider and carries the widget id, chosen location id and both
     * switch states.
     */
    private fun buildResultIntent(): Intent {
        val intent = Intent()
        intent.setClass(activity, WidgetProvider::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetId)
        intent.putExtra("selectedId", this.locationId)
        intent.putExtra("showControls", this.toShowControls.isOn())
        intent.putExtra("showLocation", this.toShowLocation.isOn())
        return intent
    }

    /**
     * Settings are saved before the location id is validated, so a null id or one that is empty
     * after LocationId.stripGn throws after saving. Locked mode ends by running the finish action;
     * otherwise the widget is configured and the activity finishes with RESULT_OK and the result
     * intent.
     */
    private fun saveAndFinish() {
        if (Debug.enabled) {
            Debug.log("createWidgetAndFinish(), widgetId=" + this.widgetId)
        }

        this.saveWidgetSettings()

        val locationId = checkNotNull(this.locationId)
        val id = LocationId.stripGn(locationId)
        require("" != id) { "locationId is an empty string" }

        if (this.locked) {
            val finishAction = checkNotNull(this._finishAction)
            finishAction.run()
            return
        }

        val glsWidgetManager = HostApp.getInstance().getWidgetManager()
        glsWidgetManager.configureWidget(this.providerType, this.widgetId, this.locationId, this.toShowControls.isOn())

        val intent = this.buildResultIntent()
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    /**
     * Transitions are suppressed by passing 0 for both enter and exit animations.
     */
    private fun openLocationPicker() {
        val intent = Intent(activity, LocationPickerActivity::class.java)
        // 2 is the location picker request code
        activity.startActivityForResult(intent, 2)
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled picker, is ignored; only request code
     * 2, the location picker, is handled.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            2 -> {
                val locationId = data?.getStringExtra("locationId")
                Assert.notNull(locationId, "locationId is null, intent=" + data)
                this.onLocationPicked(locationId)
            }
        }
    }

    private val hostResultHandler = HostResultHandler()

    /**
     * Receives the notice's finish event: result code 3 aborts creation, and any other code
     * proceeds to saveAndFinish. The host is cleared first, so a second event would fail the
     * checkNotNull.
     */
    private inner class HostResultHandler : Function1<Unit, Unit> {
        override fun invoke(value: Unit) {
            val resultCode = checkNotNull(host).resultCode
            this@WidgetConfigurator.host = null
            if (resultCode == 3) {
                return
            }
            saveAndFinish()
        }
    }

    /**
     * Codes the helper cannot handle are dropped here, so other permission requests of the
     * activity need their own handling.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (!permissionHelper.canHandle(requestCode)) return
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The host is stored after start so HostResultHandler can read its result code.
     */
    private fun showLocationNotice() {
        val message = Localization.translate("YoWindow widgets are not able to display your current location.")
        val host = Host(permissionHelper, 2)
        host.setMessage(message)
        host.onFinish.subscribe(hostResultHandler)
        host.start()
        this.host = host
    }

    /**
     * Updates the field and the preview entry, then has the controller reload its location and
     * starts a weather load for the model's location before refreshing the label.
     */
    private fun onLocationPicked(locationId: String?) {
        Debug.log("$locationId tapped")
        this.locationId = locationId
        val widgetInfo = previewWidgetInfos.findById(this.widgetId) as WidgetInfo
        widgetInfo.locationId = checkNotNull(this.locationId)
        widgetController.updateLocation()
        val model = widgetController.getModel()
        val location = model.getLocation()
        location.weather.loadWeather(false, 0, false)
        updateLocationName()
    }

    private fun isSpecialProviderType(): Boolean {
        val type = providerType
        return type == 2
                || type == 1
                || type == 6
                || type == 5
    }


    /**
     * These setters take effect only if called before initViews, which reads every one of these
     * fields.
     */
    fun setNewWidget(newWidget: Boolean) {
        this.newWidget = newWidget
    }

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    fun setWidgetId(widgetId: Int) {
        this.widgetId = widgetId
    }

    /**
     * Locked mode skips this because the label is hidden. An unknown non-home id gives an empty
     * label. "#home" shows the translated "Home" plus the resolved home title in parentheses when
     * one is found.
     */
    private fun updateLocationName() {
        if (this.locked) {
            return
        }

        val yoModel = YoModel
        val manager = yoModel.locationManager

        val locationInformation = LocationInfoCollection.getOrNull(locationId)

        var text = locationInformation?.formatTitle() ?: ""
        val homeLocation = this.locationId == "#home"
        if (homeLocation) {
            text = Localization.translate("Home")
            val homeInformation = LocationInfoCollection.getOrNull(manager.resolveHomeId())
            val title = homeInformation?.formatTitle()
            if (title != null) text += " ($title)"
        }
        locationName.setText(text)
    }

    /**
     * widgetController is lateinit, so calling this before initViews throws
     * UninitializedPropertyAccessException.
     */
    fun onDestroy() {
        if (Debug.enabled) {
            Log.i("WidgetConfigurationActivity.onDestroy()")
        }
        this.widgetController.dispose()
        previewPanel.dispose()
        val wpm = WallpaperManager.getInstance(activity)
        wpm?.forgetLoadedWallpaper()
        this.permissionHelper.dispose()
    }

    companion object

    /**
     * Existing widgets save on every pause; new widgets save only through the create button. Like
     * onDestroy, this needs initViews to have run.
     */
    fun onPause() {
        if (!newWidget) {
            saveWidgetSettings()
        }
    }

}
