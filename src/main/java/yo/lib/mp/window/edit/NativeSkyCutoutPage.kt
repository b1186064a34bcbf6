/*
 * Runs the sky-cutout step. It passes the landscape id, the stored photo and any current mask to
 * the picker's cutout UI, then acts on the action and mask that come back. BACK goes to the host's
 * back action. A null mask saves the landscape as it is. A mask equal to the stored one finishes
 * the page at once. A new mask turns on the manifest's sky mask, is stored on the host and is
 * saved. After each save, afterSave may move the time to the next day's zenith, flags the
 * landscape info for reload, opens the landscape, and then releases the shared wait task and marks
 * the page done.
 */
package yo.lib.mp.window.edit

import astro.SunMoonUtils
import p5.Log
import picker.CustomDrawable
import time.localCalendar
import time.toLocalTimeMs
import time.toTimeMs
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class NativeSkyCutoutPage: NativePage() {

    /**
     * Save callbacks can arrive after the page has finished, so a page that is not running ignores
     * them.
     */
    fun afterSave(){
        Log.printTagged("AuthorLandscape.Wizard", "skyCutout.onLandscapeSaved")
        if (!this.isRunning) {
            return
        }
        // This check runs later on the GL thread, so openLandscape below can start before the time
        // is moved.
        glThreadController.postFront {
            if (host.win.model.environment.astro.sunMoonState.sun.elevation < 6) {
                goNextDayZenith()
            }
        }

        // getOrNull allows a missing entry; when one exists it is flagged for reload before the
        // landscape opens.
        val info = LandscapeInfoCollection.getOrNull(host.requireLandscapeId())
        if (info != null) {
            info.reloadPending = true
        }
        host.openLandscape{
            // The landscape opens asynchronously, so the running check is repeated before the wait
            // task is released.
            if (!this@NativeSkyCutoutPage.isRunning) {
                return@openLandscape
            }

            host.waitScreenManualTask?.done()
            host.waitScreenManualTask = null
            // release the wait screen task started by NativePickPhotoPage
            Log.print("NativeSkyCutoutPage.openLandscape(), after toCheckStuck=true")
            this.done()
        }
    }

    private fun goNextDayZenith() {
        val info = host.win.model.locationModel.requireInfo()
        val timeZone = info.timeZone
        val nextDayCalendar = localCalendar(timeZone)
        // Adds 24 * 3600000 = 86,400,000 ms, one day, to the current calendar time of the
        // location's zone; the zenith is then computed for that day.
        val nextDayTimeMs = toTimeMs(nextDayCalendar) + 24 * 3600000
        val zenithTime: Long = SunMoonUtils.computeZenithTime(info.sunMoonStateComputer, nextDayTimeMs, timeZone, info.earthPosition)
        host.win.model.environment.momentController.setInstantLocalTimeMs(toLocalTimeMs(zenithTime, timeZone))
    }
    
    override fun doStart() {
        Log.print("NativeSkyCutoutPage.doStart()")
        val landscapeId = host.requireLandscapeId()
        val photoBytes = checkNotNull(host.photoJpg)
        this.host.win.photoPicker.cutOutSky(landscapeId, photoBytes, host.maskPng) { action, mask ->
            Log.printTagged("AuthorLandscape.Wizard", "skyCutout maskByteArray.ok: ${mask != null}, action=${action}")
            if (action == CustomDrawable.Action.BACK) {
                host.onBackAction()
                return@cutOutSky
            }
            // A null mask means no mask change, so only the pending save runs before afterSave.
            if (mask == null) {
                val saveTask = host.requestPendingSaveTask()
                saveTask.onFinishSignal.add { _ ->
                    afterSave()
                }
                host.checkNextDiskOperation()
                return@cutOutSky
            }

            if (host.maskPng == mask) {
                Log.print("mask matched, call done()")
                this.done()
                return@cutOutSky
            }

            val info = LandscapeInfoCollection.get(landscapeId)

            val manifest = info.manifest
            // The flag is changed inside modifySealed, then the delta marks the manifest changed
            // and apply() commits it.
            manifest.modifySealed {
                manifest.isSkyMaskEnabled = true
            }
            info.requestDelta().setManifest(true)
            info.apply()

            checkNotNull(host.photoJpg)
            host.maskPng = mask

            val saveTask = host.requestPendingSaveTask()
            saveTask.maskPng = mask.bytes
            saveTask.onFinishSignal.add { _ ->
                afterSave()
            }

            host.checkNextDiskOperation()
        }
    }

    override fun doFinish() {
    }
}
