package landscape

import rs.lib.mp.pixi.GlTestStage
import yo.lib.mp.model.awaitMain
import yo.lib.mp.model.location.moment.MomentModel

/**
 * Loads the landscape of the id the way the program does, on a stage of 800 by 600, at the moment
 * given; the context then shows it.
 */
fun loadLandscape(id: String, model: MomentModel): Landscape {
    val gl = GlTestStage(800, 600)
    val context = landscapeContext(gl, model)
    val task = LandscapeClassLoadTask(context, id)
    task.start()
    awaitMain { task.isFinished }
    check(task.isSuccess) { "load failed, ${task.error}" }
    return context.landscape
}
