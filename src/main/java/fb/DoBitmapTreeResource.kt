package fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads an FbTextureAtlas table: the display tree whose nodes name the atlas regions.
 */
class DoBitmapTreeResource : Table() {
    fun assign(i: Int, bb: ByteBuffer): DoBitmapTreeResource {
        __reset(i, bb)
        return this
    }

    fun getRoot(): DobNode? {
        val o = __offset(4)
        return if (o != 0) DobNode().assign(__indirect(o + bb_pos), bb) else null
    }

    companion object {
        @JvmStatic
        fun getRoot(bb: ByteBuffer): DoBitmapTreeResource {
            bb.order(ByteOrder.LITTLE_ENDIAN)
            return DoBitmapTreeResource().assign(bb.getInt(bb.position()) + bb.position(), bb)
        }
    }
}
