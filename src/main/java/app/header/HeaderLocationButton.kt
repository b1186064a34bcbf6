package app.header

import app.MainModel
import device.ChatLauncher
import kotlin.math.max
import kotlin.math.min
import i18n.Localization
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.TextureImage
import rs.lib.mp.ui.CustomDrawable
import text.TextField
import text.TextFactory
import app.weather.WeatherStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import analytics.Analytics
import logging.Logger
import p5.Log
import p5.Platform
import ui.AlphaSkin

/**
 * Header button showing the current location's title and optional subtitle, an arrow icon for geo
 * locations and, in model mode 1, a search icon. A completed press opens location search.
 */
class HeaderLocationButton(private val header: HeaderView) : CustomDrawable(null) {

    /**
     * Created in doStageAdded rather than in the constructor, so applyTextStyle and doLayout must
     * not run before the button has been added to a stage.
     */
    private lateinit var titleTxt: TextField
    private lateinit var summaryTxt: TextField
    private var subtitle: String? = null
    /**
     * When set to non-null, this clears subtitle and doLayout shows it alone. A non-null setTitle
     * clears it again.
     */
    private var overrideText: String? = null
    /**
     * True after enterInitialSearch. updateFromLocation clears it as soon as the location is not a
     * stub.
     */
    private var highlighted = false
    /**
     * Holds the remote config flag and is written only inside the threadController post in
     * loadRegionFlag.
     */
    private var showRegion = false
    private var title: String? = null
    private var defaultName: String = "HeaderLocationButton"
    /**
     * Recomputed on each doLayout as the text width left after padding and icons. It is NaN until
     * the first layout.
     */
    override var maxWidth = Float.NaN

    /**
     * Keeps text field creation to once per instance, even if doStageAdded runs again.
     */
    private var needsInit = true

    private val styleListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            applyColors()
        }
    }

    private val locationListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            loadRegionFlag()
        }
    }

    private val locationInfoListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateFromLocation()
        }
    }

    /**
     * Always created and added, but shown only for geo locations.
     */
    private val geoLocationIcon: TextureImage
    /**
     * Non-null only when the model mode is 1. Layout reserves space for it only in that case.
     */
    private var searchIcon : TextureImage? = null

    init {
        val theme = getModel().getStage().getTheme()
        val s = theme.getScale()
        name = "location-button"
        isInteractive = true
        isChildrenInteractive = true
        buttonMode = true
        setPadding(8 * s)

        val buttonsAtlas = WeatherStage.getInstance().getUiAtlas()
        geoLocationIcon = TextureImage(buttonsAtlas.getTexture("geo-location-arrow"))
        addChild(geoLocationIcon)
        // Starts with "?" as placeholder text until the first non-null title arrives through
        // setTitle.
        setOverrideText("?")
        if (getModel().getMode() == 1) {
            searchIcon = TextureImage(buttonsAtlas.findTexture("search"))
            addChild(searchIcon!!)
        }
        theme.getOnChange().add(styleListener)
        // Registration is posted to the main thread. doDispose posts its removal the same way, so
        // both run in order on that thread.
        Platform.getMainThread().post {
            YoModel.locationManager.onChange.add(locationListener)
        }
        getModel().getLocationModel().getLocation().onChange.add(locationInfoListener)
        // The first region flag load is deferred and skipped if the button is disposed before it
        // runs.
        Platform.getMainThread().post {
            if (isDisposed) return@post
            loadRegionFlag()
        }
    }

    /**
     * A missing feature code gives false. Otherwise true only for "PPLX" or a code starting with
     * "ADM".
     */
    private fun isSpecialFeature(info: LocationInfo): Boolean {
        val code = info.serverInfo.featureCode ?: return false
        return code == "PPLX" || code.indexOf("ADM") == 0
    }

    private fun updateFromLocation() {
        val location = getModel().getLocationModel().getLocation()
        // checkNotNull throws IllegalStateException when the location has no info yet.
        val info = checkNotNull(location.info)
        // Geo locations drop the region line unless it is enabled, districts of special features always drop it
        val hideRegion = location.isGeoLocation &&
                (info.serverInfo.isDistrict && isSpecialFeature(info) || !showRegion)
        // Example: a geo location with showRegion false gets a null subtitle whatever its feature
        // code. A non-geo location always keeps its subtitle.
        var title = info.formatTitle()
        var subtitle = info.formatSubtitle()
        if (hideRegion) {
            subtitle = null
        }
        // A stub location replaces the title with a search prompt. Otherwise, leaving the
        // highlight calls back into this method with highlighted false, so it recurses only one
        // level.
        if (location.isStubLocation) {
            title = Localization.translate("Tap to search for a location")
            subtitle = null
        } else if (highlighted) {
            exitInitialSearch()
        }
        geoLocationIcon.isVisible = location.isGeoLocation
        // setTitle with a non-null title also drops the "?" override. The header is invalidated
        // too, so it re-lays out with the new text.
        setTitle(title)
        setSubtitle(subtitle)
        applyColors()
        invalidate()
        header.invalidate()
    }

        /**
         * Does nothing when there is no stage. Example: with theme alpha 1.0, the geo icon gets
         * 0.7, while the search icon and text get 1.0.
         */
        private fun applyColors() {
            val stage = getStage() ?: return
            val theme = stage.getTheme()
            applyTextStyle()
            val color = theme.getInt("color")
            val alpha = theme.getFloat("alpha")
            geoLocationIcon.color = color
            geoLocationIcon.alpha = 0.7f * alpha
            searchIcon?.let {
                it.color = color
                it.alpha = alpha
            }
        }

    /**
     * Called only from applyColors, after that method has checked that a stage exists.
     */
    private fun applyTextStyle() {
        val theme = requireStage().getTheme()
        val color = theme.getInt("color")
        val alpha = theme.getFloat("alpha")
        titleTxt.multColor = color
        titleTxt.alpha = alpha
        summaryTxt.multColor = color
        summaryTxt.alpha = alpha
    }

    /**
     * Shortens the text one character at a time, appending "...", until the field fits maxWidth or
     * 200 attempts pass. Example: "Springfield" becomes "Springfiel...", then "Springfie...", and
     * so on. If every character is removed, the field is left showing "...".
     */
    private fun wrapText(f: TextField, text: String?, maxWidth: Float) {
        var text: String = text ?: ""
        if (java.lang.Float.isNaN(maxWidth)) {
            Logger.report(java.lang.IllegalStateException("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN."))
            return
        }
        // The width limit is removed so that width measures the whole text on one line.
        f.setMaxWidth(Float.NaN)
        f.setText(text)
        var i = 0
        if (f.width <= maxWidth) return
        while (i < 200 && text.isNotEmpty()) {
            text = text.substring(0, text.length - 1)
            f.setText(text + "...")
            if (f.width <= maxWidth) break
            i++
        }
        // The report fires only when 200 shortened versions were all too wide.
        if (i == 200) Logger.report(java.lang.IllegalStateException("HeaderLocationButton.wrapTextToField(), too many iterations."))
    }

    /**
     * Reads the flag on the calling thread, then stores it and refreshes on threadController,
     * skipping the update if the button was disposed in between.
     */
    private fun loadRegionFlag() {
        if (isDisposed) return
        val showRegion = YoModel.remoteConfig.getBoolean("show_region_in_header")
        threadController.post {
            if (isDisposed) return@post
            this.showRegion = showRegion
            updateFromLocation()
        }
    }

    private fun onHoverEnter() {
        setHit(true)
    }

    /**
     * Opens the search when the press ends on the button; the hit is cleared after reading it.
     */
    private fun onPressEnd(e: InputEvent) {
        val hit = isHit
        setHit(false)
        if (!hit) {
            return
        }
        // A press with button value 3 clears the hit but does not open search.
        if (e.getButton() == 3) {
            return
        }
        resetInitialSearch()
    }

    private fun onMouseMove() {
        setHit(isHit)
    }

    private fun setSubtitle(j0: String?) {
        // Unchanged values return early so no re-layout is requested.
        if (subtitle == j0) return
        subtitle = j0
        invalidate()
    }

    fun setOverrideText(k0: String?) {
        if (overrideText == k0) return
        overrideText = k0
        if (k0 != null) {
            subtitle = null
        }
        invalidate()
    }

    override fun getDebugName(): String {
        return defaultName
    }

    /**
     * Example with scale 1: min(...) = 300 and a 24-wide search icon give 300 − 24 − 24 = 252. A
     * visible 16-wide geo icon then gives 252 − 16 − 8 = 228.
     */
    override fun doLayout() {
        if (width == 0.0f) return
        val isRtl = Localization.isRtl
        val s = requireStage().getTheme().getScale()
        val gap = 8 * s

        var mw = min(getMaxContentWidth(), width - getPaddingLeft())

        val buttonSpacing = 12 * s
        if (searchIcon != null) mw -= searchIcon!!.width + 2 * buttonSpacing
        if (geoLocationIcon.isVisible) mw = mw - geoLocationIcon.width - gap
        maxWidth = mw
        // A width under 10 is reported, but layout still continues.
        if (maxWidth < 10) {
            val msg = "HeaderLocationButton.maxWidth is small" +
                    ", maxWidth=$mw" +
                    ", getIconWidth()=$width" +
                    ", gap=$gap" +
                    ", searchIcon=${searchIcon?.width ?: "null"}" +
                    ", geoLocationIcon=${geoLocationIcon.width}"
            Logger.report(java.lang.IllegalStateException(msg))
        }
        titleTxt.setMaxLines(2)
        val overrideText = overrideText
        // With a subtitle, both lines are truncated by wrapText. Without one, the title gets mw as
        // its width limit with up to two lines.
        if (overrideText != null) {
            titleTxt.setMaxWidth(mw)
            titleTxt.setText(overrideText)
            summaryTxt.isVisible = false
        } else {
            summaryTxt.isVisible = subtitle != null
            if (summaryTxt.isVisible) {
                wrapText(titleTxt, title, maxWidth)
                wrapText(summaryTxt, subtitle, maxWidth)
            } else {
                titleTxt.setMaxWidth(mw)
                titleTxt.setText(title ?: "")
            }
        }
        var textWidth = titleTxt.width
        if (summaryTxt.isVisible) textWidth = max(textWidth, summaryTxt.width)
        // Text width plus icons, used only for centering when ChatLauncher is enabled.
        var contentWidth = textWidth
        if (geoLocationIcon.isVisible) {
            contentWidth += gap + geoLocationIcon.width
        }
        if (searchIcon != null) {
            contentWidth += searchIcon!!.width + 2 * buttonSpacing
        }
        // Example of centering: width 400 and contentWidth 200 give x = 100. In RTL, x starts at
        // negative padding and moves leftward.
        var x = getPaddingLeft()
        if (isRtl) x = -getPaddingLeft()
        if (ChatLauncher.isEnabled()) {
            x = width / 2 - contentWidth / 2
        }
        val y = height / 2
        if (geoLocationIcon.isVisible) {
            // In RTL, each element's width is subtracted before it is placed, so its right edge
            // lands at the previous x.
            if (isRtl) {
                x -= geoLocationIcon.width
            }
            geoLocationIcon.x = x
            if (isRtl) {
                x -= gap
            } else {
                x += geoLocationIcon.width + gap
            }
        }
        if (isRtl) {
            x -= titleTxt.width
        }
        if (ChatLauncher.isEnabled()) {
            titleTxt.x = x + textWidth / 2 - titleTxt.width / 2
        } else {
            titleTxt.x = x
        }
        // In two-line mode, the title sits at gap from the top and the summary 4*s below it. A
        // single title is centered on height/2.
        if (summaryTxt.isVisible) {
            titleTxt.y = gap
            summaryTxt.y = gap + titleTxt.height + 4 * s
            if (ChatLauncher.isEnabled()) {
                summaryTxt.x = x + textWidth / 2 - summaryTxt.width / 2
            } else {
                summaryTxt.x = x
            }
            if (geoLocationIcon.isVisible) {
                geoLocationIcon.y = titleTxt.y + titleTxt.height / 2f - geoLocationIcon.height / 2f
            }
        } else {
            titleTxt.y = y - titleTxt.height / 2f
        }
        val textHeight = titleTxt.getStyle().getFontSize()
        // This overrides the icon y set in the two-line branch, aligning the icon to the title
        // font size instead.
        geoLocationIcon.y = titleTxt.y + textHeight / 2 - geoLocationIcon.height / 2
        if (searchIcon != null) {
            // The search icon sits one buttonSpacing in from the right edge, or from the right of
            // the centered group. In RTL it sits at −width + buttonSpacing.
            var sx =
                if (ChatLauncher.isEnabled()) width / 2 + contentWidth / 2 else width.toFloat()
            sx -= searchIcon!!.width + buttonSpacing
            searchIcon!!.x = (if (isRtl) -width.toFloat() + buttonSpacing else sx)
            searchIcon!!.y = y - searchIcon!!.height / 2f
        }
    }



    /**
     * Removes the three listeners. The locationManager removal is posted to the main thread,
     * matching its registration.
     */
    override fun doDispose() {
        getModel().getStage().getTheme().getOnChange().remove(styleListener)
        Platform.getMainThread().post {
            YoModel.locationManager.onChange.remove(locationListener)
        }
        getModel().getLocationModel().getLocation().onChange.remove(locationInfoListener)
        super.doDispose()
    }

    /**
     * A down event sets the hit and an up event reads and clears it. Nothing happens while the
     * button is not interactive.
     */
    override fun doMotion(e: InputEvent) {
        if (!isInteractive) return
        when {
            e.isDown() -> onHoverEnter()
            e.isMove() -> onMouseMove()
            e.isUp() -> onPressEnd(e)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        if (needsInit) {
            needsInit = false
            val skin = stage.getTheme()

            val h = skin.getHeaderStyle()
            // Title and summary styles come from the theme's header style. Alignment 1 is applied
            // only when ChatLauncher is enabled.
            titleTxt = TextFactory.create(h.getTitleStyle())
            if (ChatLauncher.isEnabled()) {
                titleTxt.align = 1
            }
            addChild(titleTxt)
            summaryTxt = TextFactory.create(h.getSummaryStyle())
            if (ChatLauncher.isEnabled()) {
                summaryTxt.align = 1
            }
            addChild(summaryTxt)
            summaryTxt.isVisible = false
        }
    }


    fun setTitle(s0: String?) {
        if (title == s0) return
        title = s0
        if (s0 != null) overrideText = null
        invalidate()
    }

    /**
     * Any highlight is ended first. Opening search is posted to the main thread and skipped if the
     * button has been disposed.
     */
    private fun resetInitialSearch() {
        if (highlighted) {
            exitInitialSearch()
        }
        Platform.getMainThread().post {
            if (isDisposed) return@post
            getModel().getNavigator().openLocationSearch()
        }
    }

    /**
     * The skin must be an AlphaSkin, or the cast throws. For a non-stub location,
     * updateFromLocation ends the highlight immediately.
     */
    fun enterInitialSearch() {
        Analytics.logEvent("enter_initial_search", null)
        highlighted = true
        val skin = getSkin() as AlphaSkin
        skin.startHighlight()
        updateFromLocation()
    }

    private fun exitInitialSearch() {
        // The exit event is logged even when not highlighted, before the error report and return.
        Analytics.logEvent("exit_initial_search", null)
        if (!highlighted) {
            Log.error("Not in highlight state")
            return
        }
        highlighted = false
        val skin = getSkin() as AlphaSkin
        skin.stopHighlight()
        updateFromLocation()
    }

    fun getModel(): MainModel {
        // The model is fetched through the header's controller on every call.
        return header.getController().getModel()
    }

}
