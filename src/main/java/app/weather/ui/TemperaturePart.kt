/*
 * Shows the current temperature in a single text field, styled with the owner's temperature text
 * style and created on first access. attach and detach do nothing. refresh formats the moment
 * weather and reapplies the owner's color and alpha.
 */
package app.weather.ui

import rs.lib.mp.pixi.DisplayObject
import text.TextField
import text.TextFactory
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherUtil

class TemperaturePart : BaseWeatherPanel() {

    /**
     * Lazy so that the owner's style is read on first use.
     */
    private val textLazy = lazy { TextFactory.create(owner.getTemperatureTextStyle()) }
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
        val text: String = WeatherUtil.formatTemperature(weather, false, false)
        this.text.setText(text)
        applyColors()
    }

}
