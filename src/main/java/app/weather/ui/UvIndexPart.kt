/*
 * Shows a localized UV index line in one lazily created text field. refresh hides the field unless
 * weather is present and the index is provided, and only then sets the text, such as the label
 * followed by 5. Colors are reapplied either way.
 */
package app.weather.ui

import i18n.Localization
import rs.lib.mp.pixi.DisplayObject
import text.TextField
import text.TextFactory
import yo.lib.mp.model.weather.MomentWeather

class UvIndexPart : BaseWeatherPanel() {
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
        val uvIndex = weather.ultraVioletIndex
        // A hidden field keeps its previous text, which stays unused until the next visible
        // refresh.
        var have = weather.have && uvIndex.isProvided()
        text.setVisible(have)
        if (have) {
            val valueText = uvIndex.value.toString()
            val label = "${Localization.get("UV index")} $valueText"
            text.setText(label)
        }
        applyColors()
    }
}
