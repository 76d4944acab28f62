package rs.lib.mp.spine

import core.HttpContainerTask

/**
 * Wraps a native skeleton handle.
 */
class SpineSkeleton(val cptr: Long) {
    fun getSkin(): String? = HttpContainerTask.nativeSpine().skeletonGetSkin(cptr)

    fun setSkin(skin: String) {
        HttpContainerTask.nativeSpine().skeletonSetSkin(cptr, skin)
    }

    fun setToSetupPose() {
        HttpContainerTask.nativeSpine().skeletonSetToSetupPose(cptr)
    }

    fun setAttachment(slotName: String, attachmentName: String) {
        HttpContainerTask.nativeSpine().skeletonSetAttachment(cptr, slotName, attachmentName)
    }
}
