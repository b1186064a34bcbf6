package app.weather.ui

import rs.lib.mp.pixi.DisplayObject
import text.TextStyle
import ui.Container

/**
 * The classic weather inspector (style "ClassicInspector"), the host of the inspector parts; here
 * it holds the styles the skin gives it.
 */
open class InspectorPanel : Container() {
    private var titleStyle: TextStyle? = null
    private var valueStyle: TextStyle? = null
    private var captionStyle: TextStyle? = null

    init {
        name = "ClassicInspector"
    }

    var background: DisplayObject?
        get() = backgroundSkin
        set(value) {
            backgroundSkin = value
        }

    fun setTitleStyle(style: TextStyle) { titleStyle = style }
    fun setValueStyle(style: TextStyle) { valueStyle = style }
    fun setCaptionStyle(style: TextStyle) { captionStyle = style }
}
