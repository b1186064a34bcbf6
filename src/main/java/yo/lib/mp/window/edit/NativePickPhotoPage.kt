/*
 * Drives the photo-pick step of the landscape wizard. On start it clears any earlier mask, turns
 * off touch on the display, queues a single shared wait task and asks the host's photo picker for
 * a JPEG. When a photo arrives it is stored on the host. A task group then gets a new landscape id
 * and, once that id is known, adds a save task that carries the photo bytes. The page is marked
 * done only when the whole group finishes without being cancelled and the page is still running; a
 * null photo or a missing id sends the host back instead.
 */
package yo.lib.mp.window.edit

import logging.Logger
import dialog.DialogButton
import i18n.translate
import image.JpegImage
import p5.Log
import picker.CustomDrawable
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.TaskWrapper
import yo.lib.mp.model.YoModel

class NativePickPhotoPage(
    val source: CustomDrawable.Source,
) : NativePage() {

    /**
     * A null photo is still written to host.photoJpg before the back action.
     */
    private fun onImagePicked(photo: JpegImage?) {
        host.photoJpg = photo
        val photoByteArray = photo?.bytes
        Log.print("photoJpg=${photoByteArray}")
        if (photoByteArray == null) {
            host.onBackAction()
            return
        }
        // Its finish signal fires only after the id task and the save wrapper added later have
        // both ended.
        val saveTaskGroup = TaskGroup().apply {
            name = "NativePickPhotoPage, create files"
        }
        val landscapeIdTask = YoModel.landscapeDiskRepository.acquireNewId()
        landscapeIdTask.onFinishSignal.add { _ ->
            val id = landscapeIdTask.id
            if (id == null) {
                Logger.reportException(IllegalStateException("acquireNewId() failed"))
                // Cancelling the group makes the group's finish listener return early, so done()
                // is skipped; closing the dialog sends the host back.
                saveTaskGroup.cancel()
                host.win.photoPicker.getDialog().apply {
                    this.title = translate("Error")
                    this.message = "acquireNewId()"
                    this.addButton(DialogButton("OK"))
                    this.onClose = { this@NativePickPhotoPage.host.onBackAction() }
                    this.show()
                }
            } else {
                host.landscapeId = id
                Log.print("landscapeIdTask.onFinish(), landscapeId=$id")

                val saveTask = host.requestPendingSaveTask()
                saveTask.includeNomediaFile = true
                // Reads the photo from the host, not from the parameter, and throws if
                // host.photoJpg has been cleared since.
                saveTask.photoJpg = checkNotNull(host.photoJpg).bytes
                // This wrapper joins a group that is already running, so the group's finish also
                // waits for the save.
                saveTaskGroup.add(TaskWrapper(saveTask).apply {
                    this.setWatcher(true)
                })
                host.checkNextDiskOperation()
            }
        }
        // Added before start(), so the id task is the group's first member.
        saveTaskGroup.add(landscapeIdTask)
        saveTaskGroup.onFinishSignal.add { _ ->
            Log.print("NativePickPhotoPage.onFinish saving")
            if (saveTaskGroup.isCancelled) return@add
            // finish() throws when the page is not running, so a page that has already ended, for
            // example through back, is left alone.
            if (this.isRunning) {
                host.requireLandscapeId()
                this.done()
            }
        }
        saveTaskGroup.start()
    }

    fun pickImage() {
        host.win.photoPicker.pickPhoto(source, JpegImage.Format.JPEG) { photo ->
            Log.printTagged("AuthorLandscape.Wizard", "received image from $source")
            onImagePicked(photo)
        }
    }

    override fun doStart() {
        host.maskPng = null
        glThreadController.postFront {
            val d = host.win.stageController.getDisplay()
            d.setTouchEnabled(false)
            d.landscape.setLandscapeId(d.landscape.getLandscapeId())
        }

        // An existing wait task on the host is reused; NativeSkyCutoutPage later completes it and
        // clears it.
        if (host.waitScreenManualTask == null){
            val manualTask = ManualTask()
            host.waitScreenManualTask = manualTask
            glThreadController.postFront {
                val d = host.win.stageController.getDisplay()
                Log.print("NativePickPhotoPage.doStart(), before toCheckStuck=false")
                d.addWaitTask(manualTask, true)
            }
        }

        pickImage()
    }
    override fun doFinish() {
    }
}
