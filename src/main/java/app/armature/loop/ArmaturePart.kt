/*
 * When the part is ready, builds an armature with a single two-second Profile loop and binds it to
 * this part as host. It releases the armature again in onRelease, and play and pause go through
 * the binder.
 */
package app.armature.loop

import animation.StateAnimation
import animator.Animator
import armature.ArmatureBody
import landscape.LandscapePart

/**
 * An armature character that loops its "Profile" animation; it counts the loops that its
 * animator reports.
 */
class ArmaturePart(name: String) : LandscapePart(name), Animator.Host {
    private var body: ArmatureBody? = null
    private var binder: ArmatureLoopBinder? = null

    var loopCount = 0
        private set

    override fun onReady() {
        val body = ArmatureBody(context.ticker, listOf(StateAnimation(PROFILE, PROFILE_MS)))
        getContainer().addChild(body.view)
        val binder = ArmatureLoopBinder(getContainer(), body)
        // The host is set before the clip plays and the loop listener is bound, so the first loop
        // report has somewhere to go.
        binder.setHost(this)
        binder.playAnimation(FRAME_RATE, PROFILE, true, !context.daylight.isDark)
        binder.bindLoopListener(PROFILE)
        // Starts out matching the part's current play flag instead of always running.
        binder.setAnimationEnabled(isPlay)
        this.body = body
        this.binder = binder
    }

    override fun onLoopComplete() {
        loopCount++
    }

    override fun doPlay(value: Boolean) {
        binder?.setAnimationEnabled(value)
    }

    override fun onRelease() {
        body?.dispose()
        // With the references cleared, doPlay after release does nothing.
        body = null
        binder = null
    }

    companion object {
        const val PROFILE = "Profile"
        const val PROFILE_MS = 2000L
        const val FRAME_RATE = 24
    }
}
