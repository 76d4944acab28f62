/*
 * Passes skin, setup-pose and slot-attachment calls on one skeleton handle to the Spine runtime;
 * the skin property reads and writes through getSkin and setSkin.
 */
package rs.lib.mp.spine


/**
 * Wraps a native skeleton handle.
 */
class SpineSkeleton(val cptr: Long) {
    fun getSkin(): String? = spineRuntime.skeletonGetSkin(cptr)

    fun setSkin(skin: String) {
        spineRuntime.skeletonSetSkin(cptr, skin)
    }

    fun setToSetupPose() {
        spineRuntime.skeletonSetToSetupPose(cptr)
    }

    fun setAttachment(slotName: String, attachmentName: String) {
        spineRuntime.skeletonSetAttachment(cptr, slotName, attachmentName)
    }

    /** The skin the skeleton is drawn with. */
    var skin: String?
        @JvmName("skinName") get() = getSkin()
        /**
         * A null skin makes checkNotNull throw IllegalStateException before the runtime is called.
         */
        @JvmName("assignSkin") set(value) {
            setSkin(checkNotNull(value))
        }
}
