/*
 * Shows one text line with the localized word for water and the swimming temperature from the
 * host's current moment weather. The text field is built lazily from the host's font style on
 * first access, so getDisplayObject, update or refresh each create it if needed.
 */
package app.weather.ui

import i18n.Localization
import rs.lib.mp.pixi.DisplayObject
import text.TextField
import text.TextFactory
import yo.lib.mp.model.weather.WeatherUtil

class WaterTempPanel : BaseWeatherPanel() {
    private val textLazy: Lazy<TextField> = lazy {
        val textField = TextFactory.create(getHost().getFontStyle())
        textField.align = 0
        textField
    }
    
    private val textView: TextField
        get() = textLazy.value

    override fun getDisplayObject(): DisplayObject = textView

    override fun init() {}

    override fun dispose() {
        // No disposal needed
    }

    private fun updateColors() {
        textView.setMultColor(getHost().getTextColor())
        textView.setAlpha(getHost().getTextAlpha())
    }

    override fun refresh() {
        updateColors()
    }

    override fun update() {
        val weather = getHost().momentModel.weather
        val swimTemp = weather.water.swimmingTemperature
        
        // The panel hides when have is false or null, or when no swimming temperature is provided;
        // the old text stays in place but is invisible.
        val have = weather.have == true && swimTemp.isProvided()
        
        if (have) {
            val waterLabel = Localization.translate("Water")
            val temp = WeatherUtil.formatTemperature(weather, swimTemp, false, false)
            textView.setText("$waterLabel $temp")
        }
        textView.setVisible(have)
        // Colors are applied again after every update, just as refresh does.
        updateColors()
    }
}
