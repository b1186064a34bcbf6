/*
 * Lays out an optional icon and a lazily made TextField inside the padding, sizes itself to that
 * content unless autoSize is off, and centres a hit rectangle at least hitWidth by hitHeight.
 * Touches go through handleMotion, which tracks pressed, mirrors it to the state skin and the
 * background skin, and calls clickAction on a release that is still on the clip. Most setters only
 * store a value and invalidate, so doLayout does the work and then applyColors reads the theme,
 * which needs a stage. Many methods are aliases that forward to one setter.
 */
package ui

import app.header.ButtonTooltipController
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureImage
import text.TextFactory
import text.TextField
import text.TextStyle
import kotlin.math.max

/**
 * The GL button and label: an icon and a text with padding over a background skin and a state
 * skin ([getSkin], an [AlphaSkin]). An interactive clip presses on a touch and runs its
 * [clickAction] when the touch ends on it; the default action calls [doAction], which dispatches
 * [onAction]. The text and icon take the theme's colour and alpha of [setColorProperty] and
 * [setAlphaProperty].
 */
open class Clip : Container() {
    private var labelField: TextField? = null
    private var textStyle: TextStyle? = null
    /**
     * -1 means no fixed text colour, so applyColors uses the theme instead.
     */
    private var textColor = -1
    /**
     * Theme keys read in applyColors. Null skips the theme and falls back to white and alpha 1.
     */
    private var alphaProperty: String? = "alpha"
    private var colorProperty: String? = "color"
    private var pressed = false
    private var iconOnly = false
    /**
     * The default of 1 puts the icon above the text.
     */
    private var iconPosition = 1
    private var gap = 0f
    /**
     * The default of 1 centres the content.
     */
    private var align = 1
    private var autoSize = true
    private var skinType = "alpha"
    /**
     * Made only by getSkin; a press before that updates just the background skin.
     */
    private var state: AlphaSkin? = null

    /**
     * Dispatched with the clip when it is clicked; [onClick], [onTap] and [events] are the same.
     */
    val onAction = EventDispatcher()
    /**
     * These aliases return the same dispatcher, so a listener added through any of them hears
     * every click.
     */
    val onClick: EventDispatcher get() = onAction
    val onTap: EventDispatcher get() = onAction
    val events: EventDispatcher get() = onAction

    /**
     * What a click does: [defaultClickAction] unless a tooltip has taken it over.
     */
    val defaultClickAction: () -> Unit = { doAction() }
    /**
     * Can be swapped and later set back to defaultClickAction; onLandscapeButtonAction also calls
     * it.
     */
    var clickAction: () -> Unit = defaultClickAction
    var tooltipController: ButtonTooltipController? = null

    var paddingLeft = 0f
    var paddingTop = 0f
    var paddingRight = 0f
    var paddingBottom = 0f
    var hitWidth = 0f
    var hitHeight = 0f
    var minWidth = 0f
    var minHeight = 0f
    var iconPaddingX = 0f
    var iconPaddingY = 0f
    var iconColor = -1
    /**
     * Shifts only an icon placed first in a row, not one placed after the text or above it.
     */
    var iconOffset = 0
    var radius = 0f

    var icon: TextureImage? = null
        set(value) {
            if (field === value) return
            // The old icon is removed only if it is still this clip's child, so an icon moved
            // elsewhere is left alone.
            field?.let { if (it.parent === this) removeChild(it) }
            field = value
            if (value != null) addChild(value)
            invalidate()
        }

    init {
        isInteractive = true
        // The clip's pointer events all go to handleMotion.
        onMotion.add(EventListener { e: InputEvent -> handleMotion(e) })
    }

    // --- Set-up ---

    /**
     * Applies the style and makes the label, once.
     */
    override fun initialize() {
        super.initialize()
        initLabel()
    }

    fun setup() = initialize()

    fun initLabel() {
        if (labelField != null) return
        // The style falls back to the stage's default style, or to Stage.getInstance() when the
        // clip is not yet staged.
        val style = textStyle ?: (stage ?: Stage.getInstance()).uiManager.getFontStyles().getDefaultStyle()
        setLabel(TextFactory.create(style))
    }

    // --- Label ---

    @get:JvmName("labelProperty")
    val label: TextField get() = requireLabel()

    @get:JvmName("textFieldProperty")
    val textField: TextField get() = requireLabel()

    fun getLabel(): TextField = requireLabel()

    fun getTextField(): TextField = requireLabel()

    /**
     * Makes the label on first access, so text can be set before initialize.
     */
    fun requireLabel(): TextField {
        initLabel()
        return checkNotNull(labelField)
    }

    fun setLabel(field: TextField) {
        // Swapping drops the old label only if it is still a child of this clip.
        labelField?.let { if (it.parent === this) removeChild(it) }
        labelField = field
        addChild(field)
        invalidate()
    }

    fun setText(text: String) {
        requireLabel().setText(text)
        invalidate()
    }

    fun setTextStyle(style: TextStyle) {
        // Kept so that a label made later by initLabel gets this style.
        textStyle = style
        labelField?.setStyle(style)
        invalidate()
    }

    fun setLabelStyle(style: TextStyle) = setTextStyle(style)
    fun setFontStyle(style: TextStyle) = setTextStyle(style)
    fun setStyle(style: TextStyle) = setTextStyle(style)

    fun setTextColor(color: Int) {
        textColor = color
        invalidate()
    }

    fun setLabelAlign(value: Int) {
        requireLabel().setAlign(value)
    }

    /**
     * Lays the text out again after its style changed.
     */
    fun invalidateText() {
        textStyle?.let { labelField?.setStyle(it) }
        labelField?.invalidate()
        invalidate()
    }

    // --- Icon ---

    @JvmName("setIconFn") fun setIcon(value: TextureImage?) { icon = value }
    @JvmName("getIconFn") fun getIcon(): TextureImage? = icon

    fun setIconOnly(value: Boolean) {
        iconOnly = value
        invalidate()
    }

    /**
     * Where the icon sits against the text: 0 before it, 1 above it, 2 after it.
     */
    fun setIconPosition(value: Int) {
        iconPosition = value
        invalidate()
    }

    fun setIconAlign(value: Int) = setIconPosition(value)

    fun setGap(value: Float) {
        gap = value
        invalidate()
    }

    fun setIconGap(value: Float) = setGap(value)

    /**
     * The content's horizontal alignment: 0 left, 1 centre, 2 right.
     */
    fun setAlign(value: Int) {
        align = value
        invalidate()
    }

    fun setMirrored(value: Boolean) {
        icon?.setMirrored(value)
    }

    // --- Sizes ---

    @JvmName("setMinWidthFn") fun setMinWidth(value: Float) { minWidth = value; invalidate() }
    @JvmName("setMinHeightFn") fun setMinHeight(value: Float) { minHeight = value; invalidate() }

    fun setPadding(value: Float) {
        paddingLeft = value
        paddingTop = value
        paddingRight = value
        paddingBottom = value
        invalidate()
    }

    var horizontalPadding: Float
        @JvmName("getHorizontalPaddingProperty") get() = paddingLeft
        @JvmName("setHorizontalPaddingProperty") set(value) {
            paddingLeft = value
            paddingRight = value
            invalidate()
        }

    var verticalPadding: Float
        @JvmName("getVerticalPaddingProperty") get() = paddingTop
        @JvmName("setVerticalPaddingProperty") set(value) {
            paddingTop = value
            paddingBottom = value
            invalidate()
        }

    fun setHorizontalPadding(value: Float) { horizontalPadding = value }
    fun setVerticalPadding(value: Float) { verticalPadding = value }
    fun setPaddingX(value: Float) { horizontalPadding = value }
    fun setPaddingY(value: Float) { verticalPadding = value }

    fun setMinTouchSize(value: Float) {
        // Does not invalidate, so the hit rectangle changes only at the next layout.
        hitWidth = value
        hitHeight = value
    }

    /**
     * The smallest touch area, centred on the clip.
     */
    var minHitSize: Float
        get() = hitWidth
        set(value) = setMinTouchSize(value)

    /**
     * The space between the clip's edge and its content.
     */
    fun setBorderWidth(value: Float) = setPadding(value)

    /**
     * A flat clip draws no background, only its content.
     */
    fun setFlat(value: Boolean) {
        // Passing false leaves the current background as it is.
        if (value) backgroundSkin = null
    }

    /**
     * Frame 0 is the flat clip, without a background.
     */
    fun setFrame(value: Int) = setFlat(value == 0)

    fun addTweenProperty(name: String?) = setPressedEffect(name)

    fun addLabelTweenProperty(name: String?) = setHoverEffect(name)

    fun setAutoSize(value: Boolean) {
        autoSize = value
        invalidate()
    }

    fun setCompact(value: Boolean) {
        // Passing false keeps the current padding.
        if (value) setPadding(0f)
    }

    fun setButtonMode(value: Boolean) {
        buttonMode = value
    }

    fun setCornerRadius(value: Float) {
        radius = value
    }

    @JvmName("setRadiusFn") fun setRadius(value: Float) = setCornerRadius(value)

    // --- Skins and theme properties ---

    fun setStyleName(name: String) {
        skinName = name
    }

    /**
     * The kind of state skin; "alpha" fades and pulses the background.
     */
    fun setSkinType(type: String) {
        // Only names the state skin that getSkin makes later; an existing skin keeps its name.
        skinType = type
    }

    /**
     * The state skin, made on first use and drawn under the content.
     */
    fun getSkin(): AlphaSkin {
        // Returns the same skin on every call after the first.
        state?.let { return it }
        val skin = AlphaSkin()
        skin.name = skinType
        state = skin
        // Index 0 puts the skin below the icon and the label.
        addChildAt(skin, 0)
        return skin
    }

    fun getCurrentSkin(): AlphaSkin = getSkin()

    fun setAlphaProperty(name: String?) {
        alphaProperty = name
        invalidate()
    }

    fun setColorProperty(name: String?) {
        colorProperty = name
        invalidate()
    }

    fun setAlphaName(name: String?) = setAlphaProperty(name)
    fun setColorName(name: String?) = setColorProperty(name)
    fun setPressedEffect(name: String?) = setAlphaProperty(name)
    fun setHoverEffect(name: String?) = setColorProperty(name)
    fun setPressedStyle(name: String?) = setAlphaProperty(name)
    fun setHoverStyle(name: String?) = setColorProperty(name)

    fun update() {
        // Invalidates and validates at once, so layout and colours take effect now.
        invalidate()
        validate()
    }

    fun updateLayout() = update()

    // --- Action ---

    /**
     * What the default click action does: dispatch [onAction].
     */
    protected open fun doAction() {
        onAction.dispatch(this)
    }

    /**
     * The action of the clip's landscape-mode twin; the default is a click.
     */
    open fun onLandscapeButtonAction() {
        clickAction()
    }

    open fun onTooltipOpened() {
    }

    open fun onTooltipClosed() {
    }

    private fun handleMotion(e: InputEvent) {
        // A disabled or non-interactive clip ignores down, move and up events alike.
        if (!isInteractive || !isWorldEnabled) return
        when {
            e.isDown() -> setPressedState(true)
            e.isUp() -> {
                // Read before releasing, because setPressedState(false) clears pressed.
                val click = pressed && isHit
                setPressedState(false)
                if (click) {
                    e.consumed = true
                    clickAction()
                }
            }
            // Sliding off the clip releases it. Sliding back does not press it again, since
            // pressed is already false.
            e.isMove() -> setPressedState(pressed && isHit)
        }
    }

    private fun setPressedState(value: Boolean) {
        if (pressed == value) return
        pressed = value
        // The state skin is told only if getSkin has made it; a background Skin darkens while
        // pressed.
        state?.setPressed(value)
        (backgroundSkin as? Skin)?.isDark = value
    }

    // --- Layout ---

    override fun doLayout() {
        val label = labelField
        val icon = icon
        // An iconOnly clip or empty text hides the label, which then counts as zero size.
        val hasText = label != null && !iconOnly && label.text.isNotEmpty()
        label?.isVisible = hasText
        if (label != null && hasText) label.validate()
        val textWidth = if (hasText) label!!.width else 0f
        val textHeight = if (hasText) label!!.height else 0f
        val iconWidth = if (icon != null) icon.width + iconPaddingX * 2 else 0f
        val iconHeight = if (icon != null) icon.height + iconPaddingY * 2 else 0f
        val innerGap = if (hasText && icon != null) gap else 0f
        // Stacking needs both an icon and text. With either missing, position 1 falls back to a
        // row with the icon first.
        val vertical = iconPosition == 1 && hasText && icon != null
        val contentWidth = if (vertical) max(iconWidth, textWidth) else iconWidth + innerGap + textWidth
        // A 20×20 icon with iconPadding 2 becomes 24×24. With 40×16 text and a gap of 4, a row is
        // 68×24 and a stack is 40×44.
        val contentHeight = if (vertical) iconHeight + innerGap + textHeight else max(iconHeight, textHeight)
        var w = width
        var h = height
        if (autoSize) {
            // With padding 8, the row gives 84×40, unless minWidth or minHeight is larger.
            w = max(minWidth, contentWidth + paddingLeft + paddingRight)
            h = max(minHeight, contentHeight + paddingTop + paddingBottom)
            applySize(w, h, false)
        }
        // For a centred row, left = (84 − 68) / 2 = 8 and top = 8. With autoSize off, the current
        // size is kept and the content is placed within it.
        val left = when (align) {
            0 -> paddingLeft
            2 -> w - paddingRight - contentWidth
            else -> (w - contentWidth) / 2
        }
        val top = (h - contentHeight) / 2
        if (vertical) {
            // For a stack of 56×60, the icon sits at x 8 + (40 − 20) / 2 = 18, y 10, and the label
            // at x 8, y 8 + 24 + 4 = 36.
            icon!!.x = left + (contentWidth - icon.width) / 2
            icon.y = top + iconPaddingY
            label!!.x = left + (contentWidth - textWidth) / 2
            label.y = top + iconHeight + innerGap
        } else {
            var x = left
            val iconFirst = iconPosition != 2
            if (icon != null && iconFirst) {
                // In the row, the icon sits at x 8 + 2 = 10, y 8 + (24 − 20) / 2 = 10, and the
                // label at x 36, y 12.
                icon.x = x + iconPaddingX + iconOffset
                icon.y = top + (contentHeight - icon.height) / 2
                x += iconWidth + innerGap
            }
            if (hasText) {
                label!!.x = x
                label.y = top + (contentHeight - textHeight) / 2
                x += textWidth + innerGap
            }
            if (icon != null && !iconFirst) {
                icon.x = x + iconPaddingX
                icon.y = top + (contentHeight - icon.height) / 2
            }
        }
        state?.setSize(w, h)
        val hitW = max(w, hitWidth)
        val hitH = max(h, hitHeight)
        // A width of 84 with hitWidth 96 gives a rectangle from −6 to 90, extending equally beyond
        // both sides.
        hitRect = Rectangle((w - hitW) / 2, (h - hitH) / 2, hitW, hitH)
        applyColors()
    }

    private fun applyColors() {
        // Without a stage there is no theme, so the colours wait for the relayout in doStageAdded.
        val theme = (stage ?: return).uiManager.getTheme()
        // The text colour is the fixed textColor, else the theme's colorProperty, else white.
        val color = if (textColor != -1) textColor else colorProperty?.let { theme.getInt(it) } ?: 0xffffff
        var alpha = alphaProperty?.let { theme.getFloat(it) } ?: 1f
        // A clip disabled in the world halves its alpha, so a theme value of 0.8 shows as 0.4.
        if (!isWorldEnabled) alpha *= 0.5f
        labelField?.let {
            it.multColor = color
            it.alpha = alpha
        }
        icon?.let {
            // The icon takes iconColor if it is set, else the label's colour, and always the same
            // alpha.
            it.color = if (iconColor != -1) iconColor else color
            it.alpha = alpha
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Layout runs again once staged, so the theme colours can be read.
        invalidate()
    }

    override fun getTypeName(): String? = "Clip"
}
