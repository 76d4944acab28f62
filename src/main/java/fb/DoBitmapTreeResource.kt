/*
 * Reads FlatBuffers data through a cursor: assign points the cursor at a table position, and each
 * getter reads a field through the table's vtable. Slot 4 holds the root node and slot 6 the
 * vector of regions. The static getRoot sets little-endian order and follows the buffer's leading
 * offset to the root table. toTextureAtlas copies every region into the string maps that
 * TextureAtlas.of takes.
 */
package fb

import com.google.flatbuffers.Table
import textures.TextureAtlas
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
        // __offset returns 0 when the field is absent from this table's vtable, and the getter
        // then returns null.
        val o = __offset(4)
        return if (o != 0) DobNode().assign(__indirect(o + bb_pos), bb) else null
    }

    fun getRegionCount(): Int {
        val o = __offset(6)
        return if (o != 0) __vector_len(o) else 0
    }

    fun getRegionAt(i: Int): RegionNode {
        val o = __offset(6)
        // The index is not checked, so i must be below getRegionCount(). Each vector entry is a
        // 4-byte offset to a region table.
        return RegionNode().assign(__indirect(__vector(o) + i * 4), bb)
    }

    /**
     * The named regions as the atlas description gives them, offsets as frameX and frameY.
     */
    fun toTextureAtlas(): TextureAtlas {
        val regions = ArrayList<TextureAtlas.Region>()
        for (i in 0 until getRegionCount()) {
            val r = getRegionAt(i)
            regions.add(TextureAtlas.Region(mapOf(
                "name" to (r.getName() ?: ""),
                "x" to r.getX().toString(),
                "y" to r.getY().toString(),
                "width" to r.getWidth().toString(),
                "height" to r.getHeight().toString(),
                "frameX" to r.getOffsetX().toString(),
                "frameY" to r.getOffsetY().toString()
            )))
        }
        return TextureAtlas.of(regions)
    }

    companion object {
        @JvmStatic
        fun getRoot(bb: ByteBuffer): DoBitmapTreeResource {
            // This changes the byte order of the caller's buffer itself, not of a copy.
            bb.order(ByteOrder.LITTLE_ENDIAN)
            // The int at the buffer's position is the root table's offset from that position.
            return DoBitmapTreeResource().assign(bb.getInt(bb.position()) + bb.position(), bb)
        }
    }
}
