/*
 * Owns a fixed list of ten weather parts, makes itself their owner, and adds their display objects
 * while it is on stage. Going on stage attaches the parts, adds the moment and style listeners,
 * and then updates. Going off stage removes the listeners and detaches the parts. Updates wait
 * until the location's city info resolves, and doLayout then places the visible parts in a grid.
 */
package app.weather.ui

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.HitTestable
import rs.lib.mp.pixi.Stage
import text.TextStyle
import ui.Container
import yo.lib.mp.model.location.moment.MomentModel
import kotlin.math.max

/**
 * The classic weather inspector (style "ClassicInspector"): its [parts] show the moment's
 * weather in [columnCount] columns. They update when the moment model changes and recolour when
 * the style changes.
 */
open class InspectorPanel(val momentModel: MomentModel) : Container() {
    private var titleStyle: TextStyle? = null
    private var valueStyle: TextStyle? = null
    private var captionStyle: TextStyle? = null

    val parts: List<BaseWeatherPanel> = listOf(
        LocationTitlePart(), TemperaturePart(), MoonPhasePart(), PressurePart(), WindPanel(), WaterTempPanel(),
        VisibilityPart(), UvIndexPart(), SunriseSunsetPart(), ProviderLinkPart(),
    )

    var columnCount = 1
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Runs the update through threadController and checks isOnStage when it runs, so a change that
     * arrives after removal does nothing.
     */
    private val momentListener = EventListener<Any?> { threadController.post { if (isOnStage) update() } }
    /**
     * Only recolours the parts; it does not reload the moment.
     */
    private val styleListener = EventListener<Any?> { parts.forEach { it.updateStyle() } }

    init {
        name = "ClassicInspector"
        isInteractive = true
        // Every part gets its owner here, before doStageAdded calls attach.
        parts.forEach { it.owner = this }
    }

    var background: DisplayObject?
        get() = backgroundSkin
        set(value) {
            backgroundSkin = value
        }

    fun setTitleStyle(style: TextStyle) { titleStyle = style }
    fun setValueStyle(style: TextStyle) { valueStyle = style }
    fun setCaptionStyle(style: TextStyle) { captionStyle = style }

    /**
     * Falls back to Stage.getInstance() when the panel is off stage, so the style getters work
     * before it is added.
     */
    private fun defaultStyle(): TextStyle = (stage ?: Stage.getInstance()).uiManager.getFontStyles().getDefaultStyle()

    fun getTextStyle(): TextStyle = titleStyle ?: defaultStyle()

    fun getFontStyle(): TextStyle = getTextStyle()

    fun getTemperatureTextStyle(): TextStyle = valueStyle ?: defaultStyle()

    fun getButtonTextStyle(): TextStyle = captionStyle ?: defaultStyle()

    fun getTextColor(): Int = (stage ?: Stage.getInstance()).uiManager.getTheme().getTextColor()

    fun getTextAlpha(): Float = 1f

    override fun doStageAdded() {
        super.doStageAdded()
        for (part in parts) {
            part.attach()
            val dob = part.getDisplay()
            // The identity check keeps a part's display from being added twice when the panel
            // comes back on stage.
            if (dob.parent !== this) addChild(dob)
        }
        momentModel.onChange.add(momentListener)
        requireStage().uiManager.onStyleChange.add(styleListener)
        update()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(momentListener)
        stage?.uiManager?.onStyleChange?.remove(styleListener)
        parts.forEach { it.detach() }
        super.doStageRemoved()
    }

    /**
     * Shows the moment; the parts wait for the location's info, which they read.
     */
    fun update() {
        // Without city info, neither the parts nor the layout are touched.
        if (momentModel.location.resolveCityInfo() == null) return
        parts.forEach { it.update() }
        invalidate()
    }

    /**
     * Places the visible parts row by row, [columnCount] to a row.
     */
    override fun doLayout() {
        val gap = 4 * requireStage().uiManager.getDensity()
        val columnWidth = width / columnCount
        var column = 0
        var y = 0f
        var rowHeight = 0f
        // Invisible parts take no cell. With columnCount 2, a gap of 4 and visible heights 20, 30
        // and 25, the first row's height is 30 and y becomes 34. The third part goes to x 0, y 34,
        // and the panel's height ends at 34 + 25 = 59.
        for (part in parts) {
            val dob = part.getDisplay()
            if (!dob.isVisible) continue
            if (dob is Container) dob.validate()
            dob.x = column * columnWidth
            dob.y = y
            rowHeight = max(rowHeight, (dob as? HitTestable)?.height ?: 0f)
            if (++column == columnCount) {
                column = 0
                y += rowHeight + gap
                rowHeight = 0f
            }
        }
        applySize(width, y + rowHeight, false)
    }
}
