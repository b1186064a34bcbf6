/*
 * A landscape part that builds a Fir for each container child of its display object when it is
 * attached, and disposes them on detach. One NewYearMonitor over the moment is made lazily, shared
 * by all the firs and freed on detach. Winter is read when the firs are made. A context change
 * rebuilds every fir only when the season change flips winter; otherwise it pushes wind and light
 * to the existing firs. Light is three colour transforms for the part's distance: ground, snow and
 * light.
 */
package yo.lib.gl.effect.fir

import holiday.NewYearMonitor
import landscape.LandscapeContextDelta
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer
import x5.ColorTransforms

/**
 * The firs of a landscape at a distance (metres): each child of the part's display object is a
 * [Fir] that sways with the wind while the landscape plays, with snow on it in winter and its
 * garland in the new-year season, in the light of its distance.
 */
class FirsPart(name: String, distance: Float) : LandscapePart(name) {
    private val firs = ArrayList<Fir>()
    private var newYearMonitor: NewYearMonitor? = null
    private var winter = false
    private val light = ColorTransforms.create()
    private val snowLight = ColorTransforms.create()
    private val garlandLight = ColorTransforms.create()

    init {
        setDistance(distance)
    }

    private fun createFirs() {
        // With no container as the display object, no firs are made.
        val content = displayObject as? DisplayObjectContainer ?: return
        val monitor = newYearMonitor ?: NewYearMonitor(context.momentModel.moment).also { newYearMonitor = it }
        winter = context.day.seasonId == "winter"
        for (child in content.children) {
            // Children that are not containers are skipped, so they never sway or take light.
            if (child !is DisplayObjectContainer) continue
            val fir = Fir(child, context.ticker, winter, monitor)
            // New firs take the current play state, so a rebuild while playing keeps them swaying.
            fir.isPlay = isPlay
            firs.add(fir)
        }
        updateWind()
        updateLight()
    }

    private fun disposeFirs() {
        for (fir in firs) fir.dispose()
        firs.clear()
    }

    private fun updateWind() {
        for (fir in firs) fir.setWindSpeedMs(context.windSpeed())
    }

    private fun updateLight() {
        context.computeColorTransform(light, distance, "ground")
        context.computeColorTransform(snowLight, distance, "snow")
        context.computeColorTransform(garlandLight, distance, "light")
        for (fir in firs) fir.updateLight(light, snowLight, garlandLight, true)
    }

    override fun doAttach() {
        createFirs()
    }

    override fun doDetach() {
        disposeFirs()
        newYearMonitor?.dispose()
        newYearMonitor = null
    }

    override fun doPlay(value: Boolean) {
        for (fir in firs) fir.isPlay = value
    }

    override fun doContextChange(delta: LandscapeContextDelta) {
        // A season change that keeps winter on or off, such as spring to summer, rebuilds nothing.
        if ((delta.all || delta.seasonChanged) && winter != (context.day.seasonId == "winter")) {
            disposeFirs()
            createFirs()
            // No separate wind or light update is needed, since createFirs has already applied
            // both.
            return
        }
        if (delta.all || delta.weather) updateWind()
        if (delta.all || delta.light) updateLight()
    }
}
