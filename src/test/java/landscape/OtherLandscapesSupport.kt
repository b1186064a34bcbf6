/*
 * Loads a landscape by id through LandscapeClassLoadTask on its own 800 by 600 stage and returns
 * it once the task has finished. The London variant first sets the clock, builds London's moment
 * model and idles the looper, and returns the model together with the landscape.
 */
package landscape

import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.GlTestStage
import yo.lib.mp.model.awaitMain
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.setClock

/**
 * Loads the landscape of the id the way the program does, on a stage of 800 by 600, at the moment
 * given; the context then shows it.
 */
fun loadLandscape(id: String, model: MomentModel): Landscape {
    val gl = GlTestStage(800, 600)
    val context = landscapeContext(gl, model)
    val task = LandscapeClassLoadTask(context, id)
    task.start()
    // awaitMain waits until the task has finished; check then throws with the task's error if it
    // failed.
    awaitMain { task.isFinished }
    check(task.isSuccess) { "load failed, ${task.error}" }
    return context.landscape
}

/**
 * Loads the landscape of the id at 1 May 2024, noon in London, with London's live moment.
 */
fun loadLandscapeInLondon(id: String): Pair<Landscape, MomentModel> {
    // The clock is set before the model is built so that the moment starts at 1 May 2024, noon.
    setClock()
    val model = londonMoment()
    ShadowLooper.idleMainLooper()
    return loadLandscape(id, model) to model
}
