/*
 * Builds and lays out the phone's main screen. The constructor stacks the display layers bottom to
 * top: sky, landscape viewport, glass, HUD, bottom box, and the editor's bottom container. The
 * alarm popup is added above them all while it is shown. The app's screen hands most HUD parts in
 * through the setters before they are read, and the nested classes own the smaller pieces. Layout
 * runs in `doLayout`, and after every layout the editor's bottom container is pinned to the bottom
 * edge.
 */
package app.phone

import app.MainModel
import app.header.HeaderView
import app.snooze.SnoozeDismissPopup
import app.timebar.TimeBar
import app.weather.ui.InspectorPanel
import copyright.CopyrightBar
import device.ChatLauncher as DeviceInfo
import gl.Screen
import landscape.Landscape
import landscape.LandscapeContext
import landscape.LandscapeView
import layout.VerticalLayout
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColoredQuad
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.HitTestable
import rs.lib.mp.ui.LayoutContainer
import scene.LandscapeNest
import ui.Clip
import ui.Container
import weather.ui.WeatherStatePanel
import xc.ScreenView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The phone's main screen: it holds the parts of the heads-up display (HUD) that the app's screen
 * builds in [doInit] and stacks in [doLayout], the bottom box with the time bar, and the
 * landscape viewport ([getLandscapeHost]) that takes the space the layout leaves.
 */
abstract class PhoneScreen(private val view: ScreenView) : Screen(view.controller) {
    /**
     * Read from the view once at construction, so every part built below shares this one model.
     */
    private val app: MainModel = view.getModel()
    /**
     * Becomes true only after the first `initialize` has run `super.initialize()`; `isCreated`
     * reports it.
     */
    private var created = false
    /**
     * Kept even when the popup's view was never created, so `isControlsEnabled` follows the last
     * `setPopupVisible` call.
     */
    private var popupVisible = false
    /**
     * Stays 0 until `setContentBottom` stores the lowest column's bottom; `getInfoLineY` returns
     * it.
     */
    private var contentBottom = 0f

    /**
     * Set when the screen's panels go back to their first state at the next layout.
     */
    var needsReset = false

    /**
     * Built with the screen and added in the first `init`, so it exists even before the app's
     * screen sets the parts it shows.
     */
    private val hud = Hud()
    private val hudBackground = DisplayObjectContainer().apply { name = "hudBackground" }
    /**
     * These `lateinit` parts are handed in by the app's screen. Reading one before its setter runs
     * throws `UninitializedPropertyAccessException`. `doLayout` and `setPopupVisible` read
     * `snoozePopup`, so it must be set before the first layout or popup call.
     */
    private lateinit var header: HeaderView
    private lateinit var hudContent: DisplayObjectContainer
    private lateinit var weatherStage: WeatherStage
    private lateinit var timeIndicator: TimeIndicator
    private lateinit var snoozePopup: SnoozeDismissPopup
    private lateinit var alertButton: WeatherAlertButton
    private lateinit var textureHolder: TextureHolder
    private lateinit var objectHolder: ObjectHolder
    /**
     * These parts are optional and stay null unless their setter is called.
     */
    private var bottomBarQuad: ColoredQuad? = null
    private var menuPanel: MenuPanel? = null
    private var momentLabel: MomentLabel? = null
    private var hudController: HudController? = null
    private var chatLauncher: ChatLauncher? = null
    private var secondaryPanel: SecondaryPanel? = null
    private var panelHolder: PanelHolder? = null
    private var boundsHolder: BoundsHolder? = null
    private var matrixHolder: MatrixHolder? = null
    private var surfaceHolder: SurfaceHolder? = null
    private var hitHolder: HitHolder? = null
    private var spriteHolder: SpriteHolder? = null

    /**
     * Built at construction over the app's moment model, so it works before any of the set parts
     * arrive.
     */
    private val statusPanel = StatusPanel(WeatherStatePanel(app.getMomentModel()), app)
    private val locationPanel = ViewPart(Container().apply { name = "locationPanel" })
    private val tabsPanel = ViewPart(Container().apply { name = "tabsPanel" })
    private val infoPanel = InfoPanel(app.getMomentModel())
    private val voiceController = VoiceController()
    private val sideBar = LayoutContainer(VerticalLayout()).apply { name = "sideBar" }
    private val alertSlider = Slider()
    private val messageSlider = Slider()
    private val infoLine = InfoLine()
    private val forecastStrip = Container().apply { name = "forecastStrip" }
    private val comfortStrip = Container().apply { name = "comfortStrip" }
    private val noticeBox = Container().apply { name = "noticeBox" }
    /**
     * The time bar follows both the moment model's location and the model itself.
     */
    private val bottomBox = BottomBox(TimeBar(app.getMomentModel().location, app.getMomentModel()))
    private val copyrightBar = CopyrightBar()
    private val centerMessage = CenterMessage()
    private val haveFunView = HaveFunView()
    private val panelController = PanelController()
    private val landscapeHost = LandscapeHost()
    private val landscapeController = LandscapeController()
    private val consoleController = ConsoleController()
    private val nanoMonitor = Clip().apply { name = "NanoMonitor" }
    private val debugButton = Clip().apply { name = "RsButton" }
    private val bottomShade = BottomShade()
    private val statusBarBackground = ColoredQuad().apply { name = "statusBarBackground" }

    /**
     * A quad over the whole screen, shown while it has a parent.
     */
    val fullScreenQuad = ColoredQuad().apply { name = "fullScreenQuad" }

    /**
     * Sets the landscape's viewport; the landscape sets it when it is shown here.
     */
    var viewportController: ViewportController? = null

    /**
     * Handed out by `getResizeListener` so that other objects can ask the screen for a fresh
     * layout when their size changes.
     */
    private val resizeListener = EventListener<Any?> { invalidate() }
    /**
     * Casts the dispatching clip, so it may only be attached to a `WeatherAlertButton`; any other
     * clip throws `ClassCastException`.
     */
    private val alertButtonListener = EventListener<Clip> { (it as WeatherAlertButton).onActionClick() }
    private val menuPanelListener = EventListener<Any?> { openMenu() }

    /**
     * Runs before the second `init` further down, which inserts the sky layer under these children
     * and the glass right above the landscape view.
     */
    init {
        name = "phoneScreen"
        view.setScreen(this)
        addChild(landscapeHost.getView())
        addChild(hud)
        addChild(bottomBox)
    }

    // --- The window ---

    fun getView(): ScreenView = view

    fun getApp(): MainModel = app

    override fun getMode(): Int = app.getMode()

    fun getRoot(): PhoneScreen = this

    fun getContainer(): DisplayObjectContainer = this

    fun isCreated(): Boolean = created

    /**
     * Controls take input unless a popup covers the screen.
     */
    fun isControlsEnabled(): Boolean = !popupVisible

    fun openMenu() {
        getMenu().open()
    }

    /**
     * Shows or hides the alarm popup's view over the screen.
     */
    fun setPopupVisible(value: Boolean) {
        // Stored before the view check, so `isControlsEnabled` changes even when the popup has no
        // view yet.
        popupVisible = value
        if (!snoozePopup.isViewCreated()) return
        val popup = snoozePopup.view
        // Showing adds the popup last, above every other layer. Hiding leaves it in place for
        // `Container.ALPHA_FADE_MS`, and the delayed check skips the removal if the popup was
        // shown again or moved to another parent in the meantime.
        if (value) {
            addChild(popup)
        } else {
            // Taken off once faded out, so that it no longer takes touches.
            threadController.postDelayed({ if (!popupVisible && popup.parent === this) removeChild(popup) }, Container.ALPHA_FADE_MS)
        }
        // The next `doLayout` recentres the popup while it is still a child.
        invalidate()
    }

    // --- Measures ---

    private val density: Float get() = stage?.uiManager?.getDensity() ?: DeviceInfo.uiScale()

    /**
     * Both gaps scale with the density, for example 8 × 2.5 = 20 pixels; the density comes from
     * the stage's UI manager, or from `DeviceInfo.uiScale()` while the screen is off stage.
     */
    val verticalGap: Float get() = 8 * density
    val horizontalGap: Float get() = 8 * density

    fun getMinTouchSize(): Float = DeviceInfo.getTouchSize()

    fun getBottomPadding(): Float = 8 * density

    /**
     * Where the info line starts: under the deepest column of the HUD.
     */
    fun getInfoLineY(): Float = contentBottom

    fun setContentBottom(value: Float) {
        contentBottom = value
    }

    /**
     * Returns the same header as `getHeader`, so it also throws before `setHeader` is called.
     */
    fun getTopBar(): HeaderView = header

    fun getTextColor(): Int = requireStage().uiManager.getTheme().getTextColor()

    /**
     * The landscape that the viewport shows; before one is loaded, an empty one with the host's
     * info.
     */
    override val landscape: Landscape get() = landscapeHost.getLandscape() ?: emptyLandscape

    // --- Parts that the app's screen creates ---

    fun setHeader(value: HeaderView) { header = value }
    fun getHeader(): HeaderView = header
    fun setHudController(value: HudController) { hudController = value }
    fun setBottomBar(value: ColoredQuad) { bottomBarQuad = value }
    /**
     * `checkNotNull` throws `IllegalStateException` if `setBottomBar` was never called.
     */
    fun getBottomBar(): ColoredQuad = checkNotNull(bottomBarQuad)
    fun setChatLauncher(value: ChatLauncher) { chatLauncher = value }
    fun setSecondaryPanel(value: SecondaryPanel) { secondaryPanel = value }
    fun setPanelHolder(value: PanelHolder) { panelHolder = value }
    fun setWeatherStage(value: WeatherStage) { weatherStage = value }
    fun getWeatherStage(): WeatherStage = weatherStage
    fun getWeatherPanel(): WeatherStage = weatherStage
    fun setBoundsHolder(value: BoundsHolder) { boundsHolder = value }
    fun setMatrixHolder(value: MatrixHolder) { matrixHolder = value }
    fun setTimeIndicator(value: TimeIndicator) { timeIndicator = value }
    fun getTimeIndicator(): TimeIndicator = timeIndicator
    fun setSurfaceHolder(value: SurfaceHolder) { surfaceHolder = value }
    fun setSnoozePopup(value: SnoozeDismissPopup) { snoozePopup = value }
    fun getSnoozePopup(): SnoozeDismissPopup = snoozePopup
    fun setHudContent(value: DisplayObjectContainer) { hudContent = value }
    fun getHudContent(): DisplayObjectContainer = hudContent
    fun setHitHolder(value: HitHolder) { hitHolder = value }
    fun setSpriteHolder(value: SpriteHolder) { spriteHolder = value }
    fun setTextureHolder(value: TextureHolder) { textureHolder = value }
    fun getTextureHolder(): TextureHolder = textureHolder
    fun setObjectHolder(value: ObjectHolder) { objectHolder = value }
    fun getObjectHolder(): ObjectHolder = objectHolder
    fun setAlertButton(value: WeatherAlertButton) { alertButton = value }
    fun getAlertButton(): WeatherAlertButton = alertButton
    /**
     * The panels attach this listener to the alert button; it runs the button's action.
     */
    fun getAlertButtonListener(): EventListener<Clip> = alertButtonListener
    fun setMenuPanel(value: MenuPanel) { menuPanel = value }
    fun getMenuPanel(): MenuPanel? = menuPanel
    /**
     * Opening the menu goes through `openMenu`, which reads `getMenu()` at the moment of the
     * event.
     */
    fun getMenuPanelListener(): EventListener<Any?> = menuPanelListener
    fun setMomentLabel(value: MomentLabel) { momentLabel = value }
    fun getMomentLabel(): MomentLabel? = momentLabel

    // --- Parts that this screen holds ---

    fun getHud(): Hud = hud
    fun getHudBackground(): DisplayObject = hudBackground
    fun getStatusPanel(): StatusPanel = statusPanel
    fun getLocationPanel(): ViewPart<Container> = locationPanel
    fun getTabsPanel(): ViewPart<Container> = tabsPanel
    fun getInfoPanel(): InfoPanel = infoPanel
    fun getVoiceController(): VoiceController = voiceController
    fun getResizeListener(): EventListener<Any?> = resizeListener
    fun getSideBar(): LayoutContainer = sideBar
    fun getAlertSlider(): Slider = alertSlider
    fun getMessageSlider(): Slider = messageSlider
    fun getInfoLine(): InfoLine = infoLine
    fun getForecastStrip(): Container = forecastStrip
    fun getComfortStrip(): Container = comfortStrip
    fun getNoticeBox(): Container = noticeBox
    fun getBottomBox(): BottomBox = bottomBox
    fun getCopyrightBar(): CopyrightBar = copyrightBar
    fun getCenterMessage(): CenterMessage = centerMessage
    fun getHaveFunView(): HaveFunView = haveFunView
    fun getPanelController(): PanelController = panelController
    fun getLandscapeHost(): LandscapeHost = landscapeHost
    fun getLandscapeController(): LandscapeController = landscapeController
    fun getConsoleController(): ConsoleController = consoleController
    fun getNanoMonitor(): Clip = nanoMonitor
    fun getDebugButton(): Clip = debugButton
    fun getBottomShade(): BottomShade = bottomShade
    fun getStatusBarBackground(): ColoredQuad = statusBarBackground

    /**
     * Repeated calls return early, so `created` is set once, after the base class has finished.
     */
    override fun initialize() {
        if (isInitialized()) return
        super.initialize()
        created = true
    }

    /**
     * Sizes the screen's own layers: the HUD and the alarm popup, centred.
     */
    override fun doLayout() {
        // Only the width follows the screen; the HUD's height is kept as it is.
        hud.setSize(width, hud.height)
        // The popup is centred only while it is a child, that is while shown or still fading out.
        if (snoozePopup.isViewCreated()) {
            val popup = snoozePopup.view
            if (popup.parent === this) {
                popup.validate()
                // Rounding through `toInt` keeps it on whole pixels: a 1080-wide screen and a
                // 500-wide popup give x = 290.
                popup.x = ((width - popup.width) / 2).toInt().toFloat()
                popup.y = ((height - popup.height) / 2).toInt().toFloat()
            }
        }
    }

    // --- What the landscape editor works with ---

    private val bottomContainer = LayoutContainer(VerticalLayout()).apply { name = "bottomContainer" }
    /**
     * Colour 0 is the skin used by `setBottomBarMode`; its alpha is set there.
     */
    private val bottomContainerBackground = ColoredQuad().apply {
        name = "bottomContainerBackground"
        color = 0
    }
    /**
     * Built on first read, with the host's info at that moment; a later `setInfo` does not change
     * it.
     */
    private val emptyLandscape: Landscape by lazy { object : Landscape() {}.also { it.setup(LandscapeContext(), landscapeHost.getInfo()) } }

    /**
     * Created on first read, with this screen as its owner.
     */
    override val landscapeNest: LandscapeNest by lazy { LandscapeNest(this) }

    /**
     * The sky layer goes to index 0, under the landscape. The glass goes to the index right after
     * the landscape view, between it and the HUD.
     */
    init {
        addChildAt(skyLayer, 0)
        addChildAt(glass, children.indexOf(landscapeHost.getView()) + 1)
        addChild(bottomContainer)
        // Registered once here, so the container is repositioned after every layout of the screen.
        getOnAfterLayout().add(EventListener<Any?> { placeBottomContainer() })
    }

    /**
     * The container at the bottom of the screen where the editor puts its buttons.
     */
    fun getBottomContainer(): LayoutContainer = bottomContainer

    override fun getEditorBottomBar(): DisplayObject = bottomContainer

    /**
     * Zero before `setHeader` runs or while the header is hidden, so the editor never reads an
     * unset header here.
     */
    override val headerHeight: Float get() = if (::header.isInitialized && header.isVisible) header.height else 0f

    /**
     * Reads the `lateinit` header, so it throws before `setHeader` is called.
     */
    override val topControls: DisplayObject get() = header

    override val bottomControls: DisplayObject get() = bottomBox

    override fun setBottomBarMode(on: Boolean, mode: Int) {
        // Mode 2 gives the background half opacity; every other mode makes it opaque.
        bottomContainerBackground.alpha = if (mode == 2) 0.5f else 1f
        // When off, the container loses its background skin and shows only its buttons.
        bottomContainer.backgroundSkin = if (on) bottomContainerBackground else null
    }

    /**
     * Validated first so that its height is current. On an 800-high screen a 96-high container
     * sits at y = 704.
     */
    private fun placeBottomContainer() {
        bottomContainer.width = width
        bottomContainer.validate()
        bottomContainer.y = height - bottomContainer.height
    }

    /**
     * The HUD: the layer of controls over the landscape, expanded to show the weather details.
     */
    inner class Hud : Container() {
        /**
         * Starts expanded; `setExpanded` invalidates the HUD so its owner can lay it out again.
         */
        private var expanded = true
        private var controlsEnabled = true
        private var guideY = 0f

        init {
            name = "hud"
        }

        fun isExpanded(): Boolean = expanded

        fun setExpanded(value: Boolean) {
            expanded = value
            invalidate()
        }

        /**
         * Enables or disables the controls: the HUD's own controls (the header) and the bottom
         * box; the panels in the HUD's content follow the screen.
         */
        fun setControlsEnabled(value: Boolean) {
            controlsEnabled = value
            // Reaches only the HUD's direct `Container` children, not deeper ones. The bottom box
            // is a child of the screen, so it is switched separately.
            children.filterIsInstance<Container>().forEach { it.isEnabled = value }
            bottomBox.isEnabled = value
        }

        fun isControlsEnabled(): Boolean = controlsEnabled

        /**
         * The y that guides (hints) below the temperature aim at.
         */
        fun setGuideY(value: Float) {
            // Only stored here.
            guideY = value
        }
    }

    /**
     * A part of the screen shown by one view.
     */
    open class ViewPart<V : Container>(private val view: V) {
        fun getView(): V = view

        /**
         * Checking `isDisposed` first lets `dispose` be called more than once.
         */
        fun dispose() {
            if (!view.isDisposed) view.dispose()
        }
    }

    /**
     * The weather-state line, in a view that can hold the view it is attached to (the location
     * panel under it).
     */
    class StatusPanel(val panel: WeatherStatePanel, app: MainModel) : ViewPart<StatusView>(StatusView(panel)) {
        private val controller = Controller()

        init {
            // A tap on the line retries a failed update, or opens the settings it names.
            panel.setInteractiveEnabled(true)
            // A retry asks the location's weather to reload with these fixed arguments.
            panel.onRetryRequested.add(EventListener<Any?> { app.getMomentModel().location.weather.loadWeather(true, 0L, true) })
            // The page name from the panel is passed through unchanged to the app's navigator.
            panel.onSettingsRequested.add(EventListener { page: String -> app.getNavigator().openSettings(page) })
        }

        fun getController(): Controller = controller

        class Controller {
            /**
             * Starts in portrait and changes only through `setPortrait`.
             */
            private var portrait = true

            fun isPortrait(): Boolean = portrait

            fun setPortrait(value: Boolean) {
                portrait = value
            }
        }
    }

    class StatusView(private val panel: WeatherStatePanel) : Container() {
        /**
         * Only stored here.
         */
        private var attachedView: DisplayObject? = null

        init {
            name = "statusView"
            addChild(panel)
        }

        fun setAttachedView(value: DisplayObject) {
            attachedView = value
        }

        /**
         * The panel takes the view's width, and the view takes the panel's height after
         * validation. A hidden panel gives height 0, so it takes no space.
         */
        override fun doLayout() {
            panel.setWidth(width)
            panel.validate()
            applySize(width, if (panel.isVisible) panel.height else 0f, false)
        }
    }

    /**
     * The weather details under the tabs: the classic inspector, in columns.
     */
    class InfoPanel(momentModel: MomentModel) : Container() {
        private val inspector = InspectorPanel(momentModel)

        init {
            name = "infoPanel"
            addChild(inspector)
        }

        fun getInspector(): InspectorPanel = inspector

        fun setColumnCount(value: Int) {
            inspector.columnCount = value
        }

        /**
         * The width flows down to the inspector, and its height after validation flows back up.
         */
        override fun doLayout() {
            inspector.width = width
            inspector.validate()
            applySize(width, inspector.height, false)
        }
    }

    class VoiceController {
        /**
         * Starts hidden; whoever shows it must set `isVisible`.
         */
        private val button = Clip().apply {
            name = "voiceButton"
            isVisible = false
        }

        fun getButton(): Clip = button

        fun dispose() {
            if (!button.isDisposed) button.dispose()
        }
    }

    /**
     * A container that slides in from an edge: it stands at the shown x while it has content.
     */
    class Slider {
        /**
         * `container` is what moves, and `content` is what decides whether it shows. The x values
         * are set by the owner's layout.
         */
        private val container = Container()
        private val content = Container()
        private var shownX = 0
        private var hiddenX = 0

        init {
            container.addChild(content)
        }

        fun getContainer(): Container = container
        fun getContent(): Container = content
        /**
         * Active means the content has at least one child.
         */
        fun isActive(): Boolean = content.children.isNotEmpty()
        fun setShownX(value: Int) { shownX = value }
        fun setHiddenX(value: Int) { hiddenX = value }

        fun updatePosition() {
            // With shownX 0 and hiddenX -300, an empty slider sits at x = -300 and moves to 0 once
            // content is added.
            container.x = (if (isActive()) shownX else hiddenX).toFloat()
        }

        /**
         * Called after each layout, since content may have been added or removed during it.
         */
        fun afterLayout() = updatePosition()

        fun dispose() {
            if (!container.isDisposed) container.dispose()
        }
    }

    class InfoLine {
        private val view = Container().apply { name = "infoLine" }

        fun getView(): Container = view

        fun setTopY(value: Float) {
            view.y = value
        }

        fun dispose() {
            if (!view.isDisposed) view.dispose()
        }
    }

    /**
     * The box above the bottom strips, holding the time bar at its width. A free licence limits
     * the forecast to [FREE_FORECAST_DAYS] days: the time bar locks past them.
     */
    class BottomBox(val timeBar: TimeBar) : Container() {
        /**
         * Any licence change makes the box lay out again, so the time bar's limit is updated.
         */
        private val licenseListener = EventListener<Any?> { invalidate() }

        init {
            name = "bottomBox"
            addChild(timeBar)
        }

        /**
         * The licence listener is attached only while the box is on stage and removed when it
         * leaves, so an off-stage box does not react.
         */
        override fun doStageAdded() {
            super.doStageAdded()
            YoModel.licenseManager.onChange.add(licenseListener)
        }

        override fun doStageRemoved() {
            YoModel.licenseManager.onChange.remove(licenseListener)
            super.doStageRemoved()
        }

        override fun doLayout() {
            // A free licence passes `FREE_FORECAST_DAYS` (1); any other licence passes -1.
            timeBar.setHighlightHour(if (YoModel.licenseManager.isFree()) FREE_FORECAST_DAYS else -1)
            // The time bar takes the box's width, and the box takes the time bar's height.
            timeBar.width = width
            timeBar.validate()
            applySize(width, timeBar.height, false)
        }
    }

    class CenterMessage {
        private val view = Container().apply {
            name = "centerMessage"
            isVisible = false
        }

        fun isEnabled(): Boolean = false
        fun getView(): Container = view
    }

    class HaveFunView : Container() {
        init {
            name = "haveFun"
        }

        fun start() {
        }
    }

    class PanelController {
        private var topShift = 0f
        private var panelHeight = 0

        fun setTopShift(value: Float) { topShift = value }
        fun setPanelHeight(value: Int) { panelHeight = value }
    }

    /**
     * The landscape viewport: the area of the screen the landscape fills, with its clip; the
     * landscape is added into [getView] and follows its viewport ([LandscapeViewport.onViewportChange]).
     */
    class LandscapeHost {
        /**
         * `getLandscape` searches this view's children and returns the landscape of the last
         * `LandscapeView` found, or null when there is none; the screen then shows its empty
         * landscape.
         */
        private val view = LandscapeViewport()

        private var info = LandscapeInfo("")

        fun getView(): LandscapeViewport = view

        /**
         * The landscape shown in the viewport, if one is.
         */
        fun getLandscape(): Landscape? = view.children.filterIsInstance<LandscapeView>().lastOrNull()?.landscape

        /**
         * The info of the landscape shown; the landscape sets it when it is loaded.
         */
        fun getInfo(): LandscapeInfo = info

        /**
         * Read by `getInfo`. The screen's empty landscape captures it only once, when first built.
         */
        fun setInfo(value: LandscapeInfo) {
            info = value
        }
    }

    class LandscapeViewport : Container() {
        val onViewportChange = rs.lib.mp.event.EventDispatcher()
        /**
         * Stored only for `getBottomY`; nothing here uses it for layout.
         */
        private var bottomY = 0

        init {
            name = "landscapeViewport"
        }

        fun setBottomY(value: Int) {
            bottomY = value
        }

        /**
         * The y of the bottom strips' top edge, under which the landscape may still draw.
         */
        fun getBottomY(): Int = bottomY

        /**
         * Moves and resizes without telling anyone; call `apply` afterwards so listeners react
         * once to the finished viewport.
         */
        fun setViewport(x: Float, y: Float, width: Float, height: Float) {
            this.x = x
            this.y = y
            setSize(width, height)
        }

        /**
         * Tells the landscape that the viewport was set.
         */
        fun apply() {
            // Listeners receive the viewport itself as the event data.
            onViewportChange.dispatch(this)
        }
    }

    interface ViewportController {
        fun setViewport(x: Float, y: Float, width: Float, height: Float)
    }

    class LandscapeController {
        /**
         * Owned by the controller and exposed through `getOverlayManager`.
         */
        private val overlayManager = OverlayManager()

        fun getOverlayManager(): OverlayManager = overlayManager
    }

    /**
     * The overlay (a scene drawn over the landscape) shown now, if any.
     */
    class OverlayManager {
        /**
         * Never assigned in this class, so it stays null.
         */
        private var currentOverlay: DisplayObject? = null

        fun getCurrentOverlay(): DisplayObject? = currentOverlay
    }

    class ConsoleController {
        fun getConsole(): Container? = null
    }

    /**
     * A shade over the bottom of the landscape.
     */
    class BottomShade : ColoredQuad() {
        /**
         * Converts the integer size for `setSize`.
         */
        fun resize(width: Int, height: Int) = setSize(width.toFloat(), height.toFloat())
    }
}

/**
 * The days of forecast a free licence shows.
 */
const val FREE_FORECAST_DAYS = 1

/**
 * The phone screen under the names the app's screen and panels use.
 */
typealias BaseScreen = PhoneScreen
/**
 * Both names refer to the same class, so a change to `PhoneScreen` reaches every user of either
 * name.
 */
typealias AppScreen = PhoneScreen
