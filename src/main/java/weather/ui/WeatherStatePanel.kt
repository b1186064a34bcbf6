/*
 * Shows a fading weather status strip for one MomentModel. It has a label for updating, error,
 * no-weather, expired or update-time text, a reload button, a change button for a failing personal
 * station, and a details line. Model-thread listeners track the location's current weather task,
 * network connectivity and whether a finished load was manual, then hand off to the panel's thread
 * controller. There, updateView reads the model and rebuilds all text and visibility. doInit fills
 * the lateinit controls and must run before updateView, while doStageAdded and doStageRemoved
 * attach and detach the listeners in matching pairs.
 */
package weather.ui

import app.weather.WeatherStage
import p5.Platform
import core.ThreadRunnable
import p5.Threads
import gl.IPressable
import gl.RsButton
import gl.RsTheme
import layout.HorizontalLayout
import layout.VerticalLayout
import i18n.Localization
import logging.Logger
import network.NetworkMonitor
import network.NetworkStatus
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.TextureImage
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ProxyTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.RsControl
import time.Timer
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherUtil

/**
 * Starts hidden and fully transparent; updateView later drives the target alpha to 1 when a label
 * should show and to 0 otherwise.
 */
class WeatherStatePanel(private val momentModel: MomentModel) : RsControl(LayoutContainer(createLayout()) ) {
    companion object {
        private fun createLayout(): VerticalLayout {
            val layout = VerticalLayout()
            layout.setHorizontalAlign(5)
            return layout
        }
    }
    /**
     * Last value given to setInteractiveEnabled, so repeat calls with the same value do nothing.
     */
    private var interactive = false
    private lateinit var labelButton: RsButton
    private lateinit var reloadButton: RsButton
    private lateinit var detailsButton: RsButton
    private lateinit var changeButton: RsButton
    private lateinit var horizontalContainer: LayoutContainer
    /**
     * True when the last finished weather task had a manual WeatherLoadTask anywhere in its tree;
     * written on the view thread.
     */
    private var manualRefresh = false
    private lateinit var pencilIcon: TextureImage
    private lateinit var smallPencilIcon: TextureImage
    /**
     * True from the moment an unfinished weather task is adopted until it finishes; while set,
     * updateView shows the updating text and hides the reload button.
     */
    private var updating = false
    /**
     * Set from NetworkStatus.isLimited() after each task finishes; when true, updateView skips the
     * expired-weather branch.
     */
    private var expirationSuppressed = false
    private var connected = false
    /**
     * Error that updateView last read, from the original weather when substituted; handleTap uses
     * it to decide whether a tap dispatches onRetryRequested.
     */
    var lastError: RsError? = null
        private set
    /**
     * Task whose finish and progress signals this panel is subscribed to; read and written on the
     * model thread.
     */
    private var weatherTask: CompositeTask? = null
    @JvmField
    val onSettingsRequested: EventDispatcher = EventDispatcher()
    @JvmField
    val onRetryRequested: EventDispatcher = EventDispatcher()
    private val tag = "WeatherStatePanel"
    @JvmField
    var reloadEnabled = true
    /**
     * Started after a manual load finishes; while it runs, updateView keeps the error or
     * update-time label, and each tick calls updateView again.
     */
    private val updateTimer = Timer(1000L, 1)
    private val connectionListener: EventListener<Unit>
    private val reloadClickListener: EventListener<RsButton>
    private val momentChangeListener: EventListener<ValueEvent>
    private val newTaskListener: EventListener<Event>
    private val taskFinishListener: EventListener<Event>
    private val taskProgressListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // Progress is not shown.
        }
    }
    private val timerListener: EventListener<Timer>
    private val motionListener: EventListener<InputEvent>

    init {
        name = "weatherStatePanel"
        setVisible(false)
        setAlpha(0f)
        setFocusable(false)

        // Reads connectivity on the calling thread, then posts to the view thread so connected is
        // written where updateView reads it.
        connectionListener = object : EventListener<Unit> {
            override fun onEvent(value: Unit) {
                val isConnected = NetworkMonitor.isConnected()
                threadController.post {
                    this@WeatherStatePanel.connected = isConnected
                    updateView()
                }
            }
        }
        reloadClickListener = object : EventListener<RsButton> {
            override fun onEvent(value: RsButton) {
                // The load runs on the model thread; the panel changes only when task or model
                // events arrive afterwards.
                Threads.getModelController().post {
                    momentModel.location.weather.loadWeather(true, 0L, true)
                }
            }
        }
        momentChangeListener = object : EventListener<ValueEvent> {
            override fun onEvent(value: ValueEvent) {
                val delta = value.data as MomentModelDelta
                // Deltas that touch neither all fields nor the weather are ignored.
                if (delta.all || delta.weather) {
                    updateView()
                }
            }
        }
        newTaskListener = object : EventListener<Event> {
            override fun onEvent(value: Event) {
                // Must run on the model thread, which owns weatherTask here and in doStageAdded
                // and doStageRemoved.
                Threads.getModelController().checkThread()
                // A still-set task is logged as severe and then overwritten.
                if (weatherTask != null) {
                    Logger.severe(IllegalStateException("myCurrentWeatherTask is not null"))
                }
                val task = (value as TaskEvent).getTask() as CompositeTask
                // A finished task would never fire onFinishSignal, so adopting it would leave
                // updating stuck at true.
                if (task.isFinished()) {
                    return
                }
                weatherTask = task
                task.onProgressSignal.add(taskProgressListener)
                task.onFinishSignal.add(taskFinishListener)
                threadController.execute(object : ThreadRunnable {
                    override fun run() {
                        updating = true
                        updateView()
                    }
                })
            }
        }
        taskFinishListener = object : EventListener<Event> {
            override fun onEvent(value: Event) {
                // Relies on newTaskListener or doStageAdded having stored the task before it
                // finished.
                val task = weatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
                // Unsubscribes from both signals before clearing weatherTask, so the next task
                // starts with no stale listeners.
                task.onFinishSignal.remove(this)
                task.onProgressSignal.remove(taskProgressListener)
                weatherTask = null
                // Computed here, before the hand-off, while the finished task tree is at hand.
                val manual = hasManualRequest(task)
                threadController.execute(object : ThreadRunnable {
                    override fun run() {
                        manualRefresh = manual
                        updating = false
                        if (manual) {
                            // Here manualRefresh equals manual, which is true, so the delay is
                            // 3000 ms; reset before start restarts the countdown if an earlier
                            // manual load left it running.
                            updateTimer.setDelay(if (manualRefresh) 3000L else 1000L)
                            updateTimer.reset()
                            updateTimer.start()
                        }
                        updateView()
                    }
                })
                // A limited network turns off the expired-weather message in later updateView
                // calls.
                expirationSuppressed = NetworkStatus.isLimited()
            }
        }
        timerListener = object : EventListener<Timer> {
            override fun onEvent(value: Timer) {
                updateView()
            }
        }
        motionListener = object : EventListener<InputEvent> {
            override fun onEvent(value: InputEvent) {
                // Down, move and up are checked in that order; any other event is ignored.
                if (value.isDown()) {
                    handleMotionStart(value)
                    return
                }
                if (value.isMove()) {
                    onPressChanged()
                    return
                }
                if (value.isUp()) {
                    handleTap(value)
                }
            }
        }
    }

    /**
     * Walks the task tree depth first: ProxyTask children are replaced by their target,
     * CompositeTask children recurse, and every other child is cast to WeatherLoadTask and its
     * request.manual read. The loop does not stop early. Example: a composite holding a proxy to a
     * non-manual load and a nested composite with one manual load returns true; an empty composite
     * returns false.
     */
    private fun hasManualRequest(task: CompositeTask): Boolean {
        var result = false
        val children = task.getChildren()
        val childCount = children.size
        for (i in 0 until childCount) {
            var child = children[i]
            if (child is ProxyTask) {
                child = (child.getTarget() ?: throw NullPointerException("task.target is null"))
            }
            if (child is CompositeTask) {
                if (!hasManualRequest(child)) continue
            } else {
                if (!(child as WeatherLoadTask).request.manual) continue
            }
            result = true
        }
        return result
    }

    private fun handleMotionStart(event: InputEvent) {
        // Nothing to do when a press starts.
    }

    /**
     * Acts only when the press started here, the pointer is still over the panel on release and no
     * child consumed the event; the change button, whose visibility updateView set, takes priority
     * over retry.
     */
    private fun handleTap(event: InputEvent) {
        if (isPressed && isHit() && !event.consumed) {
            if (changeButton.isVisible()) {
                onSettingsRequested.dispatch("currentSettings")
            }
            else if (lastError != null) {
                onRetryRequested.dispatch(null)
            }
        }
    }

    private fun onPressChanged() {
        updatePressState()
    }

    /**
     * The pressed look needs the pointer still over the panel, so dragging off clears it; only an
     * IPressable skin is updated.
     */
    private fun updatePressState() {
        val pressed = isPressed && isHit()
        val button = getSkin()
        if (button is IPressable) {
            button.setPressed(pressed)
        }
        updateView()
    }

    /**
     * Goes through the overriding setter, so a real change refreshes the pressed look and the
     * view.
     */
    fun releasePress() {
        isPressed = false
    }

    /**
     * The details icon is set only once doInit has created the buttons; doInit itself does not set
     * it.
     */
    fun setInteractiveEnabled(enabled: Boolean) {
        if (interactive == enabled) return
        interactive = enabled
        setInteractive(enabled)
        if (isInitialized()) {
            detailsButton.setIcon(if (enabled) smallPencilIcon else null)
        }
    }


    /**
     * Recomputes every label and visibility from the model and the panel's flags; must run on the
     * view thread after doInit. With substituted weather, source, error and expiry come from the
     * original weather. Label text is chosen by priority: updating, then a timed error, then no
     * weather, then expired, then update time, then a desktop press.
     */
    fun updateView() {
        threadController.checkThread()
        val label = labelButton
        val weather = momentModel.weather
        val cityInfo = momentModel.location.resolveCityInfo()
        var isCurrent = weather.getSource() == "current"
        var error = weather.getError()
        var isExpired = weather.isExpired()
        if (weather.isSubstituted()) {
            val originalWeather = weather.originalWeather
            isCurrent = originalWeather.source == "current"
            error = originalWeather.error
            isExpired = originalWeather.isExpired
        }
        // Station info is looked up only for current weather, first on the city info, then through
        // its server info.
        val stationInfo: StationInfo? = if (isCurrent) {
            cityInfo?.getStationInfo() ?: cityInfo?.getServerInfo()?.getStationInfo()
        } else null
        val isPws = stationInfo != null && stationInfo.isPws()
        // A personal station that fails or goes stale while online counts as out of order; this
        // drives the change button and the expired text.
        val suppressError = isPws && connected && (error != null || isExpired)
        // Example: not updating, an error present, online, reload enabled and an id other than
        // "internetAccessLocked" shows reload; failing any one hides it.
        reloadButton.setVisible(!updating && error != null && connected && reloadEnabled && error.getId() != "internetAccessLocked")
        horizontalContainer.invalidateLayout()
        lastError = error
        // A missing user message falls back to the "Update error" text.
        val currentWeatherLabel: String? = if (error != null) Localization.translate(error.getUserMessage() ?: "Update error") else null
        val isNight = momentModel.isNight()
        var labelTextField = label.getLabel()
        checkNotNull(labelTextField)
        var labelVisible = false
        var errorVisible = false
        var expiredVisible = false
        if (updating) {
            labelTextField.setText(Localization.translate("Updating weather") + "...")
            label.setIcon(null)
            labelVisible = true
        } else if (error != null && reloadEnabled && error.getId() != "internetAccessLocked" && updateTimer.isRunning()) {
            labelTextField.setText(Localization.translate(currentWeatherLabel ?: "Update error"))
            labelVisible = true
            errorVisible = true
        } else if (!weather.have) {
            labelTextField.setText(Localization.translate(if (connected) "No weather" else "No connection"))
            labelVisible = true
        } else if (isExpired && reloadEnabled && !expirationSuppressed) {
            labelTextField.setText(
                Localization.translate(
                    if (suppressError) "Station is out of order" else if (weather.isSubstituted()) "Forecast displayed" else "Weather expired"
                )
            )
            labelVisible = true
            expiredVisible = true
        } else if (updateTimer.isRunning()) {
            labelTextField.setText(WeatherUtil.formatUpdateTime(weather, isNight))
            labelVisible = true
        } else if (Platform.isDesktop && isPressed) {
            labelVisible = true
        }
        // Whether anything is seen is decided by the panel alpha below, not by this flag.
        label.setVisible(true)
        // Offered only for an out-of-order personal station whose error or expired text is on
        // screen; it shows the station name when known.
        changeButton.setVisible(suppressError && (errorVisible || expiredVisible))
        if (changeButton.isVisible()) {
            if (stationInfo != null) {
                changeButton.setText(stationInfo.getName())
            } else {
                changeButton.setText(Localization.translate("Change"))
            }
        }
        // Nothing more is done when the panel is already hidden and no label is wanted.
        if (!labelVisible && !isVisible()) return
        // Details hide only while updating with no error and no connection.
        val detailsVisible = !(updating && error == null && !connected)
        // Layout is invalidated only on an actual visibility change.
        if (detailsButton.isVisible() != detailsVisible) {
            detailsButton.setVisible(detailsVisible)
            val container = getContent()
            checkNotNull(container)
            container.invalidate()
            invalidate()
        }
        if (detailsVisible) {
            var details = ""
            // Reads the displayed weather's own source. Example: simple id "X1" and name "Field"
            // on a non-personal station gives the airport text followed by "X1 - Field".
            if (weather.getSource() == "current") {
                if (stationInfo != null && stationInfo.getName() != null) {
                    val stationName = stationInfo.getName()
                    details = stationName ?: ""
                    if (stationName != null) {
                        val simpleId = stationInfo.getSimpleId()
                        if (simpleId != null && simpleId != stationName) {
                            details = "$simpleId - $stationName"
                        }
                        if (!stationInfo.isPws()) {
                            details = Localization.translate("Airport") + " " + details
                        }
                    }
                }
            }
            if (stationInfo != null) {
                // The observation time is appended only while the expired text shows and a station
                // is known, taken from the original weather when substituted.
                if (expiredVisible) {
                    val showUpdateTime = if (weather.isSubstituted()) weather.originalWeather.updateTime else weather.updateTime.value
                    details += "\n" + Localization.translate("Observed") + " " + WeatherUtil.formatUpdateTimeWhen(showUpdateTime)
                }
            }
            // Offline with weather on hand, all station details are replaced by "No connection".
            if (weather.have && !connected) {
                details = Localization.translate("No connection")
            }
            detailsButton.requireLabel().setText(details)
            // Empty details hide the button even when detailsVisible was true.
            detailsButton.setVisible("" != details)
            detailsButton.invalidate()
            invalidate()
        }
        // Resetting alpha to 0 makes setTargetAlpha fade in from transparent when a hidden panel
        // must show.
        if (labelVisible && !isVisible()) {
            setAlpha(0f)
        }
        setTargetAlpha(if (labelVisible) 1f else 0f)
        invalidate()
        label.invalidate()
        horizontalContainer.invalidate()
        validate()
    }

    /**
     * Writes of the same value are ignored; a real change refreshes the pressed look and the view.
     */
    override var isPressed: Boolean
        get() = super.isPressed
        set(value) {
            if (super.isPressed == value) return
            super.isPressed = value
            updatePressState()
        }

    /**
     * Stops the timer so no tick reaches updateView after disposal.
     */
    override fun doDispose() {
        updateTimer.stop()
        super.doDispose()
    }

    /**
     * Two pencil images are made because the change button uses full size and the details button a
     * 0.8 scale one.
     */
    override fun doInit() {
        val lv = stage ?: throw NullPointerException("stage is null")
        val landscape = lv.getUiManager() ?: throw NullPointerException("stage is null")
        val theme = landscape.getTheme() as RsTheme
        val rsAtlas = WeatherStage.getInstance().getUiAtlas()
        checkNotNull(rsAtlas)
        pencilIcon = rsAtlas.createImage("pencil")
        pencilIcon.setScaleX(1f)
        pencilIcon.setScaleY(1f)
        smallPencilIcon = rsAtlas.createImage("pencil")
        smallPencilIcon.setScaleX(0.8f)
        smallPencilIcon.setScaleY(0.8f)
        // The label and reload button sit side by side here; the change and details buttons stack
        // below in the vertical content.
        horizontalContainer = LayoutContainer(HorizontalLayout().apply {
            setVerticalAlign(2)
        })
        horizontalContainer.setAutoSize(true)
        val container = checkNotNull(getContent())
        container.addChild(horizontalContainer)
        val scale = landscape.getDpiScale()
        val label = RsButton()
        label.setFocusable(true)
        label.name = "RsButtonTransparent"
        label.setPressedStyle("alpha")
        label.setHoverStyle("color")
        label.initLabel()
        label.requireLabel().setText("")
        // Caps the label at 300 DPI-scaled units so long messages do not widen the panel past
        // that.
        label.requireLabel().setMaxWidth(300 * scale)
        label.setInteractive(false)
        labelButton = label
        horizontalContainer.addChild(labelButton)
        labelButton.validate()
        val reloadButton = RsButton()
        reloadButton.setFocusable(true)
        reloadButton.setPressedStyle("alpha")
        reloadButton.setHoverStyle("color")
        this.reloadButton = reloadButton
        reloadButton.onClick.add(reloadClickListener)
        reloadButton.setIcon(rsAtlas.createImage("reload"))
        reloadButton.setPivotX(0 * scale)
        reloadButton.setPivotY(0 * scale)
        // Gives the reload button a minimum area of 44 by 44 DPI-scaled units.
        reloadButton.minWidth = 44 * scale
        reloadButton.minHeight = 44 * scale
        reloadButton.name = "RsButtonTransparent"
        horizontalContainer.addChild(reloadButton)
        val b2 = RsButton()
        b2.setFocusable(true)
        b2.name = "RsButtonTransparent"
        b2.setPressedStyle("alpha")
        b2.setHoverStyle("color")
        b2.initLabel()
        b2.setHorizontalPadding(0f)
        b2.setVerticalPadding(0f)
        b2.requireLabel().setText(Localization.translate("Change"))
        b2.setIcon(pencilIcon)
        b2.setIconAlign(2)
        b2.setInteractive(false)
        changeButton = b2
        b2.validate()
        container.addChild(b2)
        b2.setVisible(false)
        val detailsButton = RsButton()
        this.detailsButton = detailsButton
        detailsButton.name = "RsButtonTransparent"
        detailsButton.setFocusable(true)
        detailsButton.setPressedStyle("alpha")
        detailsButton.setHoverStyle("color")
        detailsButton.initLabel()
        detailsButton.setHorizontalPadding(0f)
        detailsButton.setVerticalPadding(0f)
        detailsButton.requireLabel().setFontStyle(theme.getSmallFontStyle())
        detailsButton.requireLabel().setMaxWidth(300 * scale)
        detailsButton.setInteractive(false)
        detailsButton.setIconAlign(1)
        detailsButton.setVisible(false)
        detailsButton.setInteractive(false)
        detailsButton.validate()
        container.addChild(detailsButton)
    }

    /**
     * View-thread listeners are added at once and model-thread ones in a posted block, which skips
     * everything if the panel was disposed meanwhile. It adopts any task already running, so a
     * load begun before attachment still shows as updating.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        threadController.checkThread()
        val lv = stage ?: throw NullPointerException("stage is null")
        val landscape = lv.getUiManager() ?: throw NullPointerException("stage is null")
        val scale = landscape.getDpiScale()
        var transformer = horizontalContainer.getLayout() as HorizontalLayout
        transformer.setGap(10 * scale)
        updateTimer.onTick.add(timerListener)
        getOnMotion().add(motionListener)
        momentModel.onChange.add(momentChangeListener)
        momentModel.location.weather.getOnNewTask().add(newTaskListener)
        Threads.getModelController().post {
            if (isDisposed()) return@post
            connected = NetworkMonitor.isConnected()
            NetworkMonitor.getOnChange().add(connectionListener)
            this.weatherTask = momentModel.location.weather.getWeatherTask()
            weatherTask?.let {
                it.onFinishSignal.add(taskFinishListener)
                it.onProgressSignal.add(taskProgressListener)
            }
            threadController.execute(object : ThreadRunnable {
                override fun run() {
                    updateView()
                }
            })
        }
        // Runs with connected still at its previous value; the posted block queues another call
        // with the fresh state.
        updateView()
    }

    /**
     * Mirrors doStageAdded: model-thread subscriptions are removed in a posted block, view-thread
     * ones directly, then the base class runs.
     */
    override fun doStageRemoved() {
        Threads.getModelController().post {
            NetworkMonitor.getOnChange().remove(connectionListener)
            val task = weatherTask
            if (task != null) {
                task.onFinishSignal.remove(taskFinishListener)
                task.onProgressSignal.remove(taskProgressListener)
                weatherTask = null
            }
        }
        momentModel.onChange.remove(momentChangeListener)
        momentModel.location.weather.getOnNewTask().remove(newTaskListener)
        updateTimer.onTick.remove(timerListener)
        getOnMotion().remove(motionListener)
        super.doStageRemoved()
    }

    override fun getLogTag(): String = tag
}
