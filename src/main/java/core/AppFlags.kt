package core

import build.BuildFlags

/**
 * Switches of the app's screens, read from the build and debug flags.
 */
object AppFlags {
    val debug: Boolean get() = !DebugFlags.isRelease

    /**
     * Comment sign-in is offered where user accounts are.
     */
    val signInEnabled: Boolean get() = !BuildFlags.isFeatureLimited()

    /**
     * Store-shot and video-capture runs unlock without showing an ad.
     */
    val skipRewardedVideo: Boolean get() = DebugFlags.isStoreShotsMode || DebugFlags.isVideoCaptureMode
}
