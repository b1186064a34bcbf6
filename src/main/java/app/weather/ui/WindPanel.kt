/*
 * Lays out a row of wind text, a direction arrow and a direction text, and fills them from the
 * host's current moment weather. init builds the horizontal container once and must run before
 * getDisplayObject, update or refresh, because those use the lateinit fields. update chooses one
 * of four results: hidden, an error message, calm, or a speed with an optional gust range followed
 * by either a variable marker or the arrow plus direction text. updateColors tints both texts with
 * the host color but keeps the arrow image white, so the only thing they share is the alpha.
 */
package app.weather.ui

import app.weather.WeatherStage
import app.weatherui.ArrowActor
import layout.HorizontalLayout
import units.Formatter
import units.StringUtil
import i18n.Localization
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.LayoutContainer
import text.TextField
import text.TextFactory
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.abs

class WindPanel : BaseWeatherPanel() {
    private var initialized = false
    private lateinit var container: LayoutContainer
    private lateinit var txt: TextField
    private lateinit var stateTxt: TextField
    private lateinit var arrow: ArrowActor

    override fun getDisplayObject(): DisplayObject {
        return container
    }

    override fun init() {
        // The guard stops repeated init calls from rebuilding the row and adding its children
        // again.
        if (initialized) return
        initialized = true
        val scale = Stage.getInstance().getUiScale()
        val density = scale.getDensity()
        val layout = HorizontalLayout()
        // The gap is 7.5 scaled by density; for example, density 2 gives 15.
        layout.setGap(density * 7.5f)
        layout.setVerticalAlign(2)
        container = LayoutContainer(layout)

        txt = TextFactory.create(getHost().getFontStyle())
        txt.align = 0
        container.addChild(txt)

        val vw = WeatherStage.getInstance()
        val arrowTexture = vw.getUiAtlas().createImage("arrow1")
        arrowTexture.setBlendMode(2)
        arrow = ArrowActor(arrowTexture)
        // 30 degrees in radians
        arrow.setAngle(0.5235988f)
        container.addChild(arrow)

        stateTxt = TextFactory.create(getHost().getFontStyle())
        stateTxt.align = 0
        container.addChild(stateTxt)
    }

    override fun dispose() {}

    override fun refresh() {
        updateColors()
    }

    override fun update() {
        val contentController = WeatherStage.getInstance().getContentController()
        var windLabel = Localization.translate("Wind")
        val moment = getHost().momentModel.weather
        val wind = moment.wind
        var windText: String
        var speedValue = wind.speed.value
        var have = moment.have
        var needUpdateArrow = false
        var arrowVisible = false
        var text: String? = null
        var error: String? = null
        if (have) {
            error = wind.error
            if (error != null) {
                // If the content controller says an error should be hidden, the whole panel hides;
                // otherwise its formatted text replaces the normal wind text.
                if (contentController.shouldHide(error)) {
                    have = false
                } else {
                    text = contentController.formatError(windLabel, error)
                }
            } else {
                // The arrow is updated only when data is present and there is no error.
                needUpdateArrow = have
            }
        }
        container.setVisible(have)
        if (!have) return
        stateTxt.setVisible(false)
        if (error != null) {
            // text is set here, because any error that was not hidden got formatted text above.
            windText = text!!
        } else if (wind.speed.calm) {
            windText = windLabel + ":  " + Localization.translate("Calm")
        } else {
            var speedText = Formatter.formatValue("wind_speed", abs(speedValue), false)
            val gustValue = wind.gustsSpeed.value
            // A gust is added as a range only when it is a number and its size differs from the
            // speed by more than 0.01. For example, speed 5 and gust 8 give "5-8", while 5 and
            // 5.005 give just "5".
            if (!(gustValue!!.isNaN()) && (abs(abs(speedValue) - abs(gustValue)) > 0.01)) {
                speedText += "-" + Formatter.formatValue("wind_speed", abs(gustValue), false)
            }
            val units = checkNotNull(Formatter.getUnitSystem().getUnit("wind_speed"))
            windText = windLabel + "  " + speedText + " " + StringUtil.formatUnit(units)
            if (wind.direction.variable) {
                windText += " " + Localization.translate("Variable").lowercase()
            } else {
                stateTxt.setVisible(true)
                val windAngle = wind.direction.value
                if (needUpdateArrow) {
                    // Degrees are turned into radians for the arrow; for example, 90 gives about
                    // 1.5708.
                    arrow.setAngle((windAngle * Math.PI / 180.0).toFloat())
                }
                // The direction goes to its own text field, so the label is left out here
                windText = speedText + " " + StringUtil.formatUnit(units)
                val angleString = WeatherUtil.formatWindDirection(windAngle, true, false)
                stateTxt.setText(angleString)
                arrowVisible = needUpdateArrow
            }
        }
        txt.setText(windText)
        // Validation runs after the text and visibility changes, so the container lays out its new
        // content.
        container.validate()
        // The arrow stays hidden in the error, calm and variable-direction cases.
        arrow.setVisible(arrowVisible)
        updateColors()
    }

    private fun updateColors() {
        val color = getHost().getTextColor()
        val alpha = getHost().getTextAlpha()
        arrow.getImage().setColor(0xffffff)
        arrow.getImage().setAlpha(alpha)
        txt.setMultColor(color)
        txt.setAlpha(alpha)
        stateTxt.setMultColor(color)
        stateTxt.setAlpha(alpha)
    }
}
