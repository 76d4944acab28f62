/*
 * Builds a small FlatBuffers tree of DobNode tables by hand, writes it to a temporary .bin file,
 * reads it back with DobNode.getRoot and hands it to a TextureBinding. The root has two children:
 * "sun", an image with a region, and "sky", a plain node. The binding's root container keeps only
 * "sky" as a child. "sun" is still reachable by name as a Sprite2 at (5, 6) whose texture frame is
 * the region rectangle.
 */
package fb

import android.app.Application
import com.google.flatbuffers.FlatBufferBuilder
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Sprite2
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureBinding
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DobTreeTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer) = Stage(renderer)
    })

    @Test
    fun bindingBuildsTreeFromBinFile() {
        val b = FlatBufferBuilder()
        // A region table with four int fields in slots 0 to 3, holding 10, 20, 30, 40 in order;
        // these come back as the Rect2 frame.
        b.startTable(4)
        b.addInt(0, 10, 0)
        b.addInt(1, 20, 0)
        b.addInt(2, 30, 0)
        b.addInt(3, 40, 0)
        val region = b.endTable()
        val sun = dob(b, "sun", "image", "true", "5", "6", region, 0)
        val sky = dob(b, "sky", null, null, "1", "2", 0, 0)
        val children = b.createVectorOfTables(intArrayOf(sun, sky))
        // The root is built last and passed to finish, because FlatBuffers needs every string,
        // vector and child table created before the table that points to it.
        b.finish(dob(b, null, null, null, "0", "0", 0, children))
        val file = folder.newFile("tree.bin")
        file.writeBytes(b.sizedByteArray())

        val root = DobNode.getRoot(ByteBuffer.wrap(file.readBytes()))
        val binding = TextureBinding(MpTexture(renderer.textureManager, 0), root)

        val container = binding.getRoot()
        assertEquals(listOf("sky"), container.children.map { it.name })
        assertEquals(1f, container.children[0].x)
        val image = binding.getRequired("sun") as Sprite2
        assertEquals(5f to 6f, image.x to image.y)
        assertEquals(Rect2(10f, 20f, 30f, 40f).toString(), binding.requireTexture("sun").frame.toString())
    }

    /**
     * Writes one node table with 12 field slots. Its strings are created before startTable because
     * FlatBuffers allows no nesting inside an open table. A null string or a zero offset leaves
     * that field absent, so 0 stands for "none". Only slots 0–4, 9 and 11 are ever written.
     */
    private fun dob(b: FlatBufferBuilder, name: String?, type: String?, named: String?, x: String, y: String, region: Int, children: Int): Int {
        val n = name?.let { b.createString(it) } ?: 0
        val t = type?.let { b.createString(it) } ?: 0
        val f = named?.let { b.createString(it) } ?: 0
        val sx = b.createString(x)
        val sy = b.createString(y)
        b.startTable(12)
        if (n != 0) b.addOffset(0, n, 0)
        if (t != 0) b.addOffset(1, t, 0)
        if (f != 0) b.addOffset(2, f, 0)
        b.addOffset(3, sx, 0)
        b.addOffset(4, sy, 0)
        if (region != 0) b.addOffset(9, region, 0)
        if (children != 0) b.addOffset(11, children, 0)
        return b.endTable()
    }
}
