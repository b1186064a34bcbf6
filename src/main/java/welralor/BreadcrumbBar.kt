/*
 * Page indicator that shows count crumbs in a row, with one drawn using the selected texture. The
 * setters store their values and invalidate. onInit then grows or shrinks a pool of count-1 plain
 * crumbs, places the selected crumb at selectedIndex and the pool in the other slots, and sizes
 * the bar.
 */
package welralor

import ui.Container
import rs.lib.mp.pixi.PointMapper
import rs.lib.mp.pixi.TextureImage
import kotlin.math.floor

class BreadcrumbBar : Container() {
    companion object {
    }

    private var count: Int = 0
    private var selectedIndex: Int = 0
    private lateinit var selectedCrumb: TextureImage
    private var crumbTexture: PointMapper? = null
    private val crumbs = ArrayList<TextureImage>()

    init {
        name = "WelraLor"
    }

    /**
     * The styles know the bar as "CrumbBar".
     */
    override fun getTypeName(): String = "CrumbBar"

    fun setCount(value: Int) {
        if (count == value) return
        count = value
        invalidate()
    }


    fun setCrumbTexture(value: PointMapper) {
        crumbTexture = value
        invalidate()
    }


    fun setSelectedCrumbTexture(subTexture: PointMapper) {
        selectedCrumb = TextureImage(subTexture)
        invalidate()
    }

    fun setSelectedIndex(value: Int) {
        if (selectedIndex == value) return
        selectedIndex = value
        invalidate()
    }


    override fun onInit() {
        val scale = requireStage().getTimerHelper().scale
        val crumbTexture = crumbTexture
        if (crumbTexture == null) return
        // update number of crumbs
        var crumbsCount = crumbs.size
        // Surplus crumbs are removed from the end, so 5 pooled crumbs with count 3 leave 2. A
        // count of 0 keeps the pool as it is.
        if (count == 0 || count - 1 >= crumbs.size) {
            // skip
        } else {
            for (i in count - 1 until crumbsCount) {
                val crumb = crumbs.removeAt(crumbs.size - 1)
                crumbsCount--
                removeChild(crumb)
            }
        }
        if (count <= 1) return
        if (count - 1 > crumbsCount) {
            for (i in crumbsCount until count - 1) {
                val crumb = TextureImage(crumbTexture)
                crumbs.add(crumb)
                addChild(crumb)
                crumbsCount++
            }
        }

        // Past this point selectedCrumb must already be set through setSelectedCrumbTexture,
        // because it is lateinit.
        if (selectedIndex >= count) return

        // add selected crumb
        if (selectedCrumb.parent == null) addChild(selectedCrumb)

        val r = 16 * scale
        val y = 4 * scale

        var ci = 0
        for (i in 0 until count) {
            val crumb: TextureImage
            if (selectedIndex == i) {
                crumb = selectedCrumb
            } else {
                // Plain crumbs fill the slots in order, skipping the selected one.
                crumb = crumbs[ci]
                ci++
            }
            // Slots are r apart around the middle: count 4 and r 16 put them at -24, -8, 8 and 24
            // from width/2.
            val x = width / 2f + (i - count / 2 + 0.5) * r
            crumb.x = floor(x - (crumb.width / 2)).toFloat()
            crumb.y = floor(y - (crumb.height / 2)).toFloat()
        }

        // adjust bar size
        val wh = y + selectedCrumb.height + 2
        // The height fits the selected crumb below the top offset y, plus 2.
        applySize(width, wh, false)

        alpha = if (isWorldEnabled) 1f else 0.5f
    }
}
