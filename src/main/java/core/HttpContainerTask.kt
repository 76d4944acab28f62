package core

import rs.lib.mp.task.Task2
import v5.BitmapNativeImage
import v5.NativeImage
import v5.NativeSpine
import v5.PlainNativeSpine

/**
 * A task with no work of its own, which finishes as soon as it starts; its companion hands out the
 * native services (the image decoder).
 */
class HttpContainerTask : Task2() {
    override fun doStart() {
        done()
    }

    companion object {
        @JvmStatic
        fun services(): Companion = this

        /**
         * The native image library has no .so here; Android's Bitmap does its work.
         */
        fun imageDecoder(): NativeImage = BitmapNativeImage

        /**
         * The native Spine runtime has no .so here; a plain runtime advances the animations.
         */
        fun nativeSpine(): NativeSpine = PlainNativeSpine
    }
}
