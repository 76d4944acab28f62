/*
 * Reads one region record from a FlatBuffers buffer. assign points this reusable reader at a
 * table, and each getter then looks up its own field slot.
 */
package fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * Reads an FbRegion table: a rectangle of the texture, in texture pixels.
 */
class RegionNode : Table() {
    fun assign(i: Int, bb: ByteBuffer): RegionNode {
        __reset(i, bb)
        return this
    }

    fun getX(): Int = intAt(4)

    fun getY(): Int = intAt(6)

    fun getWidth(): Int = intAt(8)

    fun getHeight(): Int = intAt(10)

    fun getName(): String? {
        val o = __offset(12)
        return if (o != 0) __string(o + bb_pos) else null
    }

    fun getOffsetX(): Int = intAt(14)

    fun getOffsetY(): Int = intAt(16)

    /**
     * __offset gives 0 when the table lacks the field, so an absent number reads as 0.
     */
    private fun intAt(field: Int): Int {
        val o = __offset(field)
        return if (o != 0) bb.getInt(o + bb_pos) else 0
    }
}
