/*
 * Wraps one display object and recolours it on every layout, on stage add and on every setter
 * call. A fixed value beats a theme property. While isDark, the dark value or property is tried
 * first and the base one is the fallback. Nothing is applied until the skin is on a stage with a
 * theme, which is why doStageAdded applies the look again.
 */
package ui

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.HitTestable

/**
 * A background look: its [content] sized to the control, coloured and faded with the theme's
 * values named by the properties, or with fixed base values; the dark values apply while the
 * control is pressed.
 */
open class Skin(val content: DisplayObject) : Container() {
    /**
     * NaN marks an unset alpha and -1 an unset colour, so -1 can't serve as a fixed colour.
     */
    private var baseAlpha = Float.NaN
    private var baseColor = -1
    private var darkAlpha = Float.NaN
    private var darkColor = -1
    private var alphaProperty: String? = null
    private var colorProperty: String? = null
    private var darkAlphaProperty: String? = null
    private var darkColorProperty: String? = null

    /**
     * True while the control is pressed.
     */
    var isDark = false
        set(value) {
            field = value
            applyLook()
        }

    init {
        addChild(content)
    }

    fun setBaseAlpha(value: Float) { baseAlpha = value; applyLook() }
    fun setBaseColor(value: Int) { baseColor = value; applyLook() }
    fun setDarkAlpha(value: Float) { darkAlpha = value; applyLook() }
    fun setDarkColor(value: Int) { darkColor = value; applyLook() }
    fun setAlphaProperty(name: String?) { alphaProperty = name; applyLook() }
    fun setColorProperty(name: String?) { colorProperty = name; applyLook() }
    fun setDarkAlphaProperty(name: String?) { darkAlphaProperty = name; applyLook() }
    fun setDarkColorProperty(name: String?) { darkColorProperty = name; applyLook() }

    override fun doLayout() {
        // Only a HitTestable content is stretched to the skin's size.
        if (content is HitTestable) content.setSize(width, height)
        applyLook()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        applyLook()
    }

    /**
     * Sets the content's colour and alpha from the fixed values, else the theme's.
     */
    private fun applyLook() {
        val theme = stage?.uiManager?.getTheme() ?: return
        // When not dark, or dark with nothing set, alpha stays NaN and the base alpha is used
        // instead.
        val alpha = if (isDark) pick(darkAlpha, darkAlphaProperty, null) else Float.NaN
        // Example: no base alpha and no alpha property give 1, fully opaque.
        val a = if (!alpha.isNaN()) alpha else pick(baseAlpha, alphaProperty, 1f)
        // A dark colour wins only if one is set; otherwise the base colour, then the colour
        // property, and finally -1.
        val c = if (isDark && (darkColor != -1 || darkColorProperty != null)) {
            if (darkColor != -1) darkColor else theme.getInt(darkColorProperty!!)
        } else if (baseColor != -1) baseColor else colorProperty?.let { theme.getInt(it) } ?: -1
        content.alpha = a
        // A -1 colour leaves the content's current colour unchanged, while the alpha is always
        // written.
        if (c != -1) content.color = c
    }

    private fun pick(value: Float, property: String?, default: Float?): Float {
        if (!value.isNaN()) return value
        val theme = stage?.uiManager?.getTheme()
        if (property != null && theme != null) return theme.getFloat(property)
        // With no value, no property or no theme the default is returned; a null default gives
        // NaN, which applyLook reads as unset.
        return default ?: Float.NaN
    }
}
