package landscape

import j6.Projector
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.CompositeTask

/**
 * A landscape drawn from one sprite tree, "landscape" (.png and .bin) in its folder, whose keyed
 * symbols its parts show. Its view takes the size of its host (the context's container), else of
 * the stage. Its view's projector puts the ground (world y = the view's height) below
 * a horizon at [HORIZON] of the view's height; at depth [FOCAL_LENGTH] the ground is the view's
 * bottom edge and sizes are as drawn; x is not foreshortened.
 */
abstract class SpriteLandscape : Landscape() {
    private var treeTask: SpriteTreeDiskLoadTask? = null

    override fun doInit() {
        val view = LandscapeView(this)
        view.setProjector(Projector())
        setView(view)
        val host = context.container
        if (host != null && host.getWidth() > 0f) {
            view.setSize(host.getWidth(), host.getHeight())
        } else {
            val stage = context.stage
            view.setSize(stage.stageWidth.toFloat(), stage.stageHeight.toFloat())
        }
        addParts(view.root)
    }

    /**
     * Adds the landscape's parts to the root part of its view.
     */
    protected abstract fun addParts(root: LandscapePart)

    override fun addLoadTask(parent: CompositeTask) {
        val task = SpriteTreeDiskLoadTask(getRenderer(), getResourceDir() + "/landscape", 4)
        task.setOnFinishCallbackFun { if (task.isSuccess) spriteTree = task.getTexture() }
        treeTask = task
        parent.add(task)
    }

    override fun updateCamera() {
        val view = getView()
        val width = view.getWidth()
        val height = view.getHeight()
        if (width == 0f || height == 0f) return
        val projector = checkNotNull(view.getProjector())
        projector.setViewportSize(width, height, FOCAL_LENGTH)
        projector.setEyeY(height * HORIZON)
        projector.setGroundY(height)
        projector.setPerspectiveX(false)
    }

    override fun doDispose() {
        super.doDispose()
        spriteTree = null
        treeTask?.dispose()
    }

    companion object {
        const val HORIZON = 0.5f
        const val FOCAL_LENGTH = 1000f
    }
}
