package app.sound

import android.content.res.AssetFileDescriptor
import android.media.SoundPool
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool

/**
 * SoundPool's native load of an asset: the sample is read through the asset's descriptor and kept
 * under its first four bytes ("OggS" for an Ogg stream), which notifyPathLoaded then reports.
 * [last] is the pool that loaded last, for a manager the test does not hold.
 */
@Implements(SoundPool::class)
class AssetSoundPool : ShadowSoundPool() {
    @Implementation
    protected fun load(afd: AssetFileDescriptor, priority: Int): Int {
        val head = ByteArray(4)
        afd.createInputStream().use { it.read(head) }
        last = this
        return load(String(head, Charsets.ISO_8859_1), priority)
    }

    companion object {
        var last: AssetSoundPool? = null
    }
}
