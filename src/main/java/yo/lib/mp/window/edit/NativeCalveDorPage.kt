/*
 * Runs the sky-mask editing step of the landscape wizard by handing the photo and current mask to
 * the platform editor, whose callback picks one of four paths: go back, save with no new mask, end
 * at once when the mask is unchanged, or mark the manifest as auto-masked and queue the new mask
 * for saving. Both save paths register afterSave on the pending save task's finish signal and then
 * call checkNextDiskOperation. afterSave may move the scene clock to a sun time on the next day
 * when the sun is low, flags the landscape for reload and reopens it. The page ends only once that
 * open succeeds.
 */
package yo.lib.mp.window.edit

import time.TimeUtils
import window.WizardResult
import core.Log
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import app.geo.findNextSunMoonTime

class NativeCalveDorPage : NativePage() {
    override fun doStart() {
        Log.log("NativeCalveDorPage.doStart()")
        val landscapeId = host.requireLandscapeId()
        // checkNotNull throws IllegalStateException when no photo is set, so a photo must already
        // be stored on the host, as NativePickPhotoPage does.
        val photo = checkNotNull(host.photoJpg)
        host.win.uiFactory.attachEditLandscape(landscapeId, photo, host.maskPng) { action, skyMask ->
            Log.logTagged("MelvaDex.Wizard", "calveDor maskByteArray.ok: ${skyMask != null}, action=${action}")
            // A mask that comes after the page was left (Back) is not saved into the dropped landscape.
            if (!isRunning) return@attachEditLandscape
            if (action == WizardResult.Action.BACK) {
                host.onBackAction()
                return@attachEditLandscape
            }
            // A null mask still goes through a pending save task, so afterSave and the reopen run
            // only after the queued disk work has finished.
            if (skyMask == null) {
                val task = host.requestPendingSaveTask()
                task.onFinishSignal.once {
                    afterSave()
                }
                host.checkNextDiskOperation()
                return@attachEditLandscape
            }
            // When the returned mask equals the stored one, nothing is written and the landscape
            // is not reopened.
            if (host.maskPng == skyMask) {
                Log.log("mask matched, call done()")
                done()
                return@attachEditLandscape
            }

            val info = LandscapeInfoCollection.get(landscapeId)
            val manifest = info.manifest
            // The flag is set inside modifySealed, and requestDelta marks the manifest as the
            // changed part before apply() is called.
            manifest.modifySealed {
                manifest.defaultView.wasSkyAutoMasked = true
            }
            info.requestDelta().manifest = true
            info.apply()
            checkNotNull(host.photoJpg)
            // Storing the new mask makes a later return of the same mask take the unchanged branch
            // above.
            host.maskPng = skyMask
            val task = host.requestPendingSaveTask()
            task.setMaskPng(skyMask.bytes)
            task.onFinishSignal.once {
                afterSave()
            }
            host.checkNextDiskOperation()
        }
    }

    override fun doFinish() {
    }

    private fun afterSave() {
        Log.logTagged("MelvaDex.Wizard", "calveDor.onLandscapeSaved")
        // A save can finish after the page was left, and then nothing is reloaded or reopened.
        if (!isRunning) return
        // The posted check runs on the GL thread apart from openLandscape below, moving time only
        // when the sun elevation is below 6.0.
        glThreadController.post {
            val sunMoonState = host.win.sceneModel.momentModel.astro.sunMoonState
            if (sunMoonState.sun.elevation < 6.0) {
                goNextDayZenith()
            }
        }
        // With no loaded info for this id, no reload flag is set.
        val info = LandscapeInfoCollection.getOrNull(host.requireLandscapeId())
        if (info != null) {
            info.isReloadPending = true
        }

        host.openLandscape { error ->
            if (error != null) {
                finish(error)
                return@openLandscape
            }
            if (!isRunning) return@openLandscape
            host.waitScreenManualTask?.done()
            host.waitScreenManualTask = null
            Log.log("NativeCalveDorPage.openLandscape(), after toCheckStuck=true")
            done()
        }
    }

    private fun goNextDayZenith() {
        val info = host.win.sceneModel.location.requireInfo()
        val timeZone = info.timeZone
        // Adding 86400000 ms, which is 24 hours, to local midnight gives the start of tomorrow in
        // the location's zone, and the search for the next time begins there.
        val t = TimeUtils.startOfDay(TimeUtils.localNow(timeZone)) + 86400000L
        val zenithTime = info.sunMoonStateComputer.findNextSunMoonTime(t, timeZone, info.earthPosition)
        host.win.sceneModel.momentModel.momentController.setInstantLocalTimeMs(TimeUtils.toLocalTimeMs(zenithTime, timeZone))
    }
}
