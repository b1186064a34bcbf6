/*
 * Shows the formatted visibility in one lazily created text field. attach and detach do nothing.
 * refresh hides the field when the moment weather is absent; otherwise it sets the formatted text,
 * then reapplies the owner's colors.
 */
package app.weather.ui

import rs.lib.mp.pixi.DisplayObject
import text.TextField
import text.TextFactory
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherUtil

class VisibilityPart : BaseWeatherPanel() {
    private val textLazy = lazy {
        val text = TextFactory.create(owner.getTextStyle())
        text.align = 0
        text
    }
    private val text: TextField
        get() = textLazy.value

    private fun applyColors() {
        text.setMultColor(owner.getTextColor())
        text.alpha = (owner.getTextAlpha())
    }

    override fun attach() {
    }

    override fun detach() {
    }

    override fun getDisplay(): DisplayObject = text

    override fun updateStyle() {
        applyColors()
    }

    override fun refresh() {
        val weather: MomentWeather = owner.momentModel.weather
        // Unlike the UV index part, no per-field check is made here; only the overall weather
        // presence decides visibility.
        val have = weather.have
        text.setVisible(have)
        if (have) {
            val visibilityText = WeatherUtil.formatVisibility(weather)
            text.setText(visibilityText)
        }
        applyColors()
    }
}
