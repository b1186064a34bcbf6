/*
 * Configures the pond's water surface and animates it from the wind. createSheets scales a fixed
 * rectangle by the view scale, builds the main sheet, and adds a reflection sheet when reflections
 * are enabled. updateSheet and refreshSheet both set displacement from wind speed through a curve
 * and opacity through a linear map, with updateSheet using 2.5 times the sway. A frozen pond gets
 * zero sway but keeps its wind-based opacity.
 */
package app.landscape.pond

import curve.CurvePoint
import curve.Interpolator
import kotlin.math.abs
import util.FloatUtils
import rs.lib.mp.pixi.Rectangle
import app.weather.WeatherStage
import app.weather.getCommonAtlas
import water.Water
import water.WaterSheet
import water.WaterType

class PondWater : Water("pond_water/water_part", null) {
    companion object {
        /**
         * Given in unscaled units and multiplied by getScale() in createSheets, e.g. scale 2 gives
         * a 660 by 80 rectangle.
         */
        private val bounds = rs.lib.mp.pixi.Rectangle(0f, 0f, 330f, 40f)
    }

    /**
     * Maps wind speed to sway: 0.002 at speed 0, rising to 0.004 at 10, then falling to 0.001 at
     * 15.
     */
    private val speedCurve = Interpolator(
        arrayOf(
            CurvePoint(0f, 0.002f),
            CurvePoint(10f, 0.004f),
            CurvePoint(15f, 0.001f),
        ),
    )

    init {
        setWaterType(WaterType.POND)
    }

    override fun createSheets() = with(bounds) {
        val scale = getScale()
        getSheets().setBounds(Rectangle(getX() * scale, getY() * scale, getWidth() * scale, getHeight() * scale))
        setDepthRange(400f, 500f)
        val texture = WeatherStage.getInstance().textureRepo.getCommonAtlas().getWaterTexture()
        val sheet = WaterSheet(texture)
        getSheets().setMainSheet(sheet)

        sheet.setWaveLength(5f * scale)
        sheet.periodMs = 1800
        sheet.spread = 120f
        sheet.setDirection(120f)
        sheet.setHeight(210f * scale)
        sheet.setX(165f * scale)
        sheet.setSize(330f * scale)
        sheet.setMinDistance(300f)
        sheet.setMaxDistance(920f)

        // The reflection sheet copies the main sheet, then narrows its size and spread.
        if (reflectionEnabled) {
            val reflectionSheet = createReflectionSheet(sheet)
            reflectionSheet.setSize(scale * 40f)
            reflectionSheet.setMaxDistance(920f)
            reflectionSheet.spread = 20f
            getSheets().setReflectionSheet(reflectionSheet)
        }
    }

    override fun updateSheet(msheet: WaterSheet) {
        msheet.setDisplacement(computeSwayOffset() * 2.5f)
        msheet.setOpacity(computeAlpha())
    }

    override fun refreshSheet() {
        checkNotNull(getSheets().getMainSheet()).apply {
            setDisplacement(computeSwayOffset())
            setOpacity(computeAlpha())
        }
    }

    override fun attachReflection() {
        super.attachReflection()
        val child = checkNotNull(displayObject)
        // Without a sibling named "topReflection", only the base reflection is attached and the
        // reflection distance is left unset.
        val reflectionObject = child.requireParent().getChildByNameOrNull("topReflection") ?: return
        getSheets().setTopReflection(reflectionObject)
        setReflectionDistance(500f)
    }

    /**
     * Wind 0 to 20 maps linearly onto 0.4 to 0.7, e.g. wind 10 gives 0.55.
     */
    private fun computeAlpha(): Float = FloatUtils.map(getWind().getSpeed(), 0f, 20f, 0.4f, 0.7f)

    /**
     * For example, wind 10 gives 0.004 * 0.03 = 0.00012. The speed's sign is dropped before the
     * curve lookup.
     */
    private fun computeSwayOffset(): Float {
        val speedVectorModLength = getWind().getSpeed()
        return if (isFrozen()) {
            0f
        } else {
            val vectorAbsLength = abs(speedVectorModLength)
            (speedCurve.interpolate(vectorAbsLength) as Float) * 0.03f
        }
    }
}
