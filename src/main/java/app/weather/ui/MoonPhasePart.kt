/*
 * Shows a localized moon phase caption with a percentage, next to an arrow whose angle depends on
 * whether the moon is growing. attach builds the horizontal container once, guarded by a flag, and
 * detach leaves it in place. attach must therefore run before getDisplay, refresh or updateStyle
 * touch the late-initialized fields.
 */
package app.weather.ui

import app.weather.WeatherStage
import layout.HorizontalLayout
import i18n.Localization
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutContainer
import text.TextField
import text.TextFactory
import app.weatherui.ArrowActor
import kotlin.math.PI
import kotlin.math.roundToInt

class MoonPhasePart : BaseWeatherPanel() {
    private lateinit var container: LayoutContainer
    private lateinit var textView: TextField
    private lateinit var arrow: ArrowActor
    private var initialized = false

    private fun updateColors() {
        container.setColorLight(owner.getTextColor())
        container.alpha = (owner.getTextAlpha())
    }

    override fun attach() {
        if (initialized) {
            return
        }

        initialized = true

        val spaceLayout = HorizontalLayout()
        spaceLayout.setVerticalAlign(2)
        container = LayoutContainer(spaceLayout)
        container.name = "moonPhase"
        textView = TextFactory.create(owner.getTextStyle())
        textView.align = 0
        container.addChild(textView)

        val arrowTexture = WeatherStage.getInstance().getAtlas().createImage("arrow1")
        arrowTexture.setBlendMode(2)
        arrow = ArrowActor(arrowTexture)
        container.addChild(arrow)
    }

    override fun detach() {
    }

    override fun getDisplay(): DisplayObject = container

    override fun updateStyle() {
        updateColors()
    }

    override fun refresh() {
        val title = Localization.get("Moon Phase")
        // The phase fraction is scaled and rounded: for example, 0.437 becomes 43.7, then 44,
        // giving the text 44%.
        val percent = (owner.momentModel.astro.sunMoonState.moonPhase * 100).roundToInt().toString() + "%"
        val text = "$title $percent"
        textView.setText(text)
        // Degrees are converted to radians. A growing moon gives -155 degrees, about -2.71 rad;
        // otherwise -25 degrees, about -0.44 rad.
        arrow.setAngle(((if (owner.momentModel.day.isMoonGrowing()) -155f else -25f) * PI / 180).toFloat())
        container.invalidate()
        updateColors()
    }

}
