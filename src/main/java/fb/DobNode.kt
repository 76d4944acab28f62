/*
 * Reads one display-tree node with the same FlatBuffers cursor pattern. Vtable slots 4 to 20 are
 * strings read by stringAt, slot 22 is a single region table, slot 24 a region vector and slot 26
 * a vector of child nodes. A getter that returns a table builds a new accessor object on each
 * call. Absent fields read as null or as a count of 0.
 */
package fb

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

/**
 * Reads an FbDisplayObject table: one node of a display tree. Numbers are kept as text, as the
 * tree was exported.
 */
class DobNode : Table() {
    fun assign(i: Int, bb: ByteBuffer): DobNode {
        __reset(i, bb)
        return this
    }

    fun getName(): String? = stringAt(4)

    fun getType(): String? = stringAt(6)

    fun getNamedFlag(): String? = stringAt(8)

    fun getXText(): String? = stringAt(10)

    fun getYText(): String? = stringAt(12)

    fun getPivotXText(): String? = stringAt(14)

    fun getPivotYText(): String? = stringAt(16)

    fun getRotationText(): String? = stringAt(18)

    fun getAlphaText(): String? = stringAt(20)

    fun getRegion(): RegionNode? {
        val o = __offset(22)
        return if (o != 0) RegionNode().assign(__indirect(o + bb_pos), bb) else null
    }

    fun getRegionCount(): Int {
        val o = __offset(24)
        return if (o != 0) __vector_len(o) else 0
    }

    fun getRegionAt(i: Int): RegionNode {
        val o = __offset(24)
        // The index is not checked, so i must be below getRegionCount().
        return RegionNode().assign(__indirect(__vector(o) + i * 4), bb)
    }

    fun getChildCount(): Int {
        val o = __offset(26)
        return if (o != 0) __vector_len(o) else 0
    }

    fun getChild(i: Int): DobNode {
        val o = __offset(26)
        // Children are nested DobNodes read from the same buffer. i must be below getChildCount().
        return DobNode().assign(__indirect(__vector(o) + i * 4), bb)
    }

    private fun stringAt(field: Int): String? {
        val o = __offset(field)
        // The string's offset is stored relative to its field, so __string is given the field's
        // absolute position and adds the stored offset itself.
        return if (o != 0) __string(o + bb_pos) else null
    }

    companion object {
        @JvmStatic
        fun getRoot(bb: ByteBuffer): DobNode {
            // Sets little-endian order on the given buffer itself before reading the root offset
            // at its position.
            bb.order(java.nio.ByteOrder.LITTLE_ENDIAN)
            return DobNode().assign(bb.getInt(bb.position()) + bb.position(), bb)
        }
    }
}
