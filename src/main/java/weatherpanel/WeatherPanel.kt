package weatherpanel

import rs.lib.mp.pixi.DisplayObject
import text.TextStyle
import ui.Container
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The weather details of a moment, shown when the temperature is tapped (style "PhoneInspector").
 * Its items come with the weather panels; here it holds the styles the skin gives it.
 */
open class WeatherPanel(val momentModel: MomentModel) : Container() {
    private var titleStyle: TextStyle? = null
    private var valueStyle: TextStyle? = null
    private var captionStyle: TextStyle? = null
    private var hintStyle: TextStyle? = null
    private var textColor = 0xffffff

    init {
        name = "PhoneInspector"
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
}
