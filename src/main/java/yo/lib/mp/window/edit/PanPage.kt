/*
 * Pan-and-crop step. On GL start it shows instructions, puts the landscape nest in manifest mode
 * with the manifest disabled, makes the view interactive and subscribes to signals that toggle
 * control and message visibility. GL finish undoes each of these and returns the nest to info
 * mode, and doFinish also asks the host to save.
 */
package yo.lib.mp.window.edit

import i18n.translate

class PanPage: GlPage(translate("Pan and Crop")) {

    fun onLandscapeTransformingChange(value: Any?) {
        this.updateControlsVisibility()
    }

    fun onPanStateChange(value: Any?) {
        this.updateMessageLabelVisibility()
    }

    private fun updateControlsVisibility() {
        // The top and bottom bars both follow isControlsHidden, which is checked again on every
        // transforming change.
        this.screen.topControls.isVisible = !this.landscapeNest.view.isControlsHidden()
        this.screen.bottomControls.isVisible = !this.landscapeNest.view.isControlsHidden()
    }

    private fun updateMessageLabelVisibility() {
        this.host.messageLabel.isVisible = !this.landscapeNest.view.isMessageHidden()
    }

    override fun doFinish() {
        // Base finish work runs first; the save request comes after it.
        super.doFinish()
        this.host.requestSave()
    }

    override fun doGlFinish() {
        val view = this.landscapeNest.view
        // Removed through the same bound function references that doGlStart added.
        view.transformingChangeSignal.remove(::onLandscapeTransformingChange)
        view.panStateChangeSignal.remove(::onPanStateChange)
        view.setInteractive(false)
        this.host.messageLabel.isVisible = false
        this.landscapeNest.setManifestEnabled(true)
        this.landscapeNest.setMode("info")
    }

    override fun doGlStart() {
        super.doGlStart()
        this.host!!.messageLabel.isVisible = true
        this.host!!.messageLabel.textField.setText("""
        ${translate("Arrange the landscape on the screen")}
        ${translate("Zoom with your fingers")}
        """.trimIndent())
        this.screen.refresh()
        this.landscapeNest.setManifestEnabled(false)
        this.landscapeNest.setMode("manifest")
        val landscapeCrop = this.landscapeNest
        val view = landscapeCrop.view
        view.setInteractive(true)
        view.transformingChangeSignal.add(::onLandscapeTransformingChange)
        view.panStateChangeSignal.add(::onPanStateChange)
        // The signals report only later changes, so visibility is synced once here for the current
        // state.
        this.updateMessageLabelVisibility()
        this.updateControlsVisibility()
    }

    override fun doLayout() {

    }
}
