/*
 * Makes sure a client id is stored in GeneralSettings and then finishes the task. An id that is
 * already stored ends the task at once. Huawei store builds, or builds where Firebase is
 * unavailable, hash a random UUID. Other builds fetch the Firebase installation id asynchronously,
 * hash it with Md5Hasher and store it, falling back to a random id if the fetch fails.
 */
package app.host3

import app.image.Md5Hasher
import build.BuildFlags
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import rs.lib.mp.task.Task2
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import java.util.UUID

class ClientIdTask: Task2() {
    private fun saveClientId(value: String) {
        GeneralSettings.setClientId(value)
        done();
    }

    private fun onInstallationIdComplete(it: Task<String?>) {
        // The listener can fire after the task has already finished, and then its result is
        // ignored.
        if (isFinished) return
        if (!it.isSuccessful) {
            saveClientId(generateClientId())
            return
        }
        // A successful task whose result is null throws here.
        val rawId = checkNotNull(it.result)
        saveClientId(Md5Hasher.hash(rawId))
    }

    private fun generateClientId(): String {
        val rawId = "${UUID.randomUUID()}"
        return Md5Hasher.hash(rawId)
    }

    override fun doStart() {
        val locator = GeneralSettings.clientId
        if (locator != "") {
            done()
            return
        }
        if (YoModel.store == Store.HUAWEI || BuildFlags.isFirebaseUnavailable()) {
            saveClientId(generateClientId())
        }
        else {
            val installations = FirebaseInstallations.getInstance()
            installations.getId().addOnCompleteListener { onInstallationIdComplete(it) }
         }
    }

}
