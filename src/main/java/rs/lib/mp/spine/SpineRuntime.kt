package rs.lib.mp.spine

import v5.NativeSpine
import v5.PlainNativeSpine

/**
 * The Spine runtime the wrappers call: the native library has no .so here, so a plain runtime
 * stands in.
 */
internal val spineRuntime: NativeSpine
    get() = PlainNativeSpine
