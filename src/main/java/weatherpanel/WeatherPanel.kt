/*
 * Builds the weather details panel from a fixed list of items and keeps them in step with the
 * moment model. Going onto the stage attaches each item, adds its display object, subscribes to
 * moment, style and platform events, and updates once; leaving the stage undoes all of this. An
 * update refreshes every item and invalidates. The next layout stacks the visible items with a
 * density-scaled gap, which also sets the panel's height.
 */
package weatherpanel

import p5.Platform
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import text.TextFactory
import text.TextField
import text.TextStyle
import ui.Container
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The weather details of a moment, shown when the temperature is tapped (style "PhoneInspector"):
 * its [items], one under another, each showing a part of the moment's weather. They update when
 * the moment model changes and recolour when the style changes; a link that an item asks to open
 * ([LinkOpenEvent]) opens in the browser.
 */
open class WeatherPanel(val momentModel: MomentModel) : Container() {
    private var titleStyle: TextStyle? = null
    private var valueStyle: TextStyle? = null
    private var captionStyle: TextStyle? = null
    private var hintStyle: TextStyle? = null
    private var textColor = 0xffffff

    /**
     * This order is the top-to-bottom order of the layout.
     */
    val items: List<WeatherItem> = listOf(
        MomentItem(), TemperatureItem(), WindItem(), VisibilityItem(), UvIndexItem(), WaterItem(),
        SunriseItem(), SunsetItem(), StationItem(),
    )

    /**
     * Posts the update through threadController and runs it only if the panel is still on the
     * stage by then.
     */
    private val momentListener = EventListener<Any?> { threadController.post { if (isOnStage) update() } }
    /**
     * A style change only recolours; texts stay as they are until the next update.
     */
    private val styleListener = EventListener<Any?> { items.forEach { it.refreshColors() } }
    private val linkListener = EventListener<Any?> { e -> if (e is LinkOpenEvent) Platform.openUrl(e.url) }

    init {
        name = "PhoneInspector"
        isInteractive = true
        items.forEach { it.host = this }
    }

    var background: DisplayObject?
        get() = backgroundSkin
        set(value) {
            backgroundSkin = value
        }

    fun setTitleStyle(style: TextStyle) { titleStyle = style }
    fun setValueStyle(style: TextStyle) { valueStyle = style }
    fun setCaptionStyle(style: TextStyle) { captionStyle = style }
    fun setHintStyle(style: TextStyle) { hintStyle = style }
    fun setTextColor(color: Int) { textColor = color }
    fun getTextColor(): Int = textColor

    /**
     * Falls back to the shared Stage instance while the panel is not on a stage.
     */
    private fun defaultStyle(): TextStyle = (stage ?: Stage.getInstance()).uiManager.getFontStyles().getDefaultStyle()

    /**
     * The style of the main value (the temperature).
     */
    fun textStyle(): TextStyle = valueStyle ?: defaultStyle()

    /**
     * The style of the items' labels.
     */
    fun labelStyle(): TextStyle = captionStyle ?: defaultStyle()

    /**
     * The style of a prominent figure in a row (the wind speed).
     */
    fun iconStyle(): TextStyle = titleStyle ?: defaultStyle()

    /**
     * A label text field, named [key].
     */
    fun textField(key: String): TextField = TextFactory.create(labelStyle()).also { it.name = key }

    fun getColorLight(): Int = textColor

    fun getItemAlpha(): Float = 1f

    override fun doStageAdded() {
        super.doStageAdded()
        for (item in items) {
            item.attach()
            val dob = item.getDisplayObject()
            // Adds only objects that are not already children, so coming back onto the stage does
            // not add them twice.
            if (dob.parent !== this) addChild(dob)
        }
        momentModel.onChange.add(momentListener)
        requireStage().uiManager.onStyleChange.add(styleListener)
        Platform.get().add(linkListener)
        update()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(momentListener)
        stage?.uiManager?.onStyleChange?.remove(styleListener)
        Platform.get().remove(linkListener)
        items.forEach { it.detach() }
        super.doStageRemoved()
    }

    /**
     * Shows the moment; the items wait for the location's info, which they read.
     */
    fun update() {
        // Without city info, no item updates and no layout is requested.
        if (momentModel.location.resolveCityInfo() == null) return
        items.forEach { it.update() }
        invalidate()
    }

    /**
     * Stacks the visible items, each centred; rows that lay themselves out are offered the full width.
     */
    override fun doLayout() {
        val gap = 4 * requireStage().uiManager.getDensity()
        var y = gap
        for (item in items) {
            val dob = item.getDisplayObject()
            if (!dob.isVisible) continue
            if (dob is Container) {
                dob.width = width
                dob.validate()
            }
            if (dob is TextField) dob.validate()
            // Objects that are not HitTestable count as 0 wide and 0 high, taking only the gap.
            val w = (dob as? rs.lib.mp.pixi.HitTestable)?.width ?: 0f
            val h = (dob as? rs.lib.mp.pixi.HitTestable)?.height ?: 0f
            // Centres and truncates to whole pixels: width 300 and w 101 give x 99.
            dob.x = ((width - w) / 2).toInt().toFloat()
            dob.y = y
            y += h + gap
        }
        // The height is the last y, trailing gap included: density 2 and two items 20 high give 8
        // + 28 + 28 = 64.
        applySize(width, y, false)
    }
}

/**
 * The type that the panel's rows take their styles from: the panel itself.
 */
typealias ResolutionSuffixes = WeatherPanel
