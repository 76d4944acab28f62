package app.street.vehicle

import android.app.Application
import armature.ArmatureFactory
import com.google.flatbuffers.FlatBufferBuilder
import fb.DobNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureBinding
import street.StreetLife

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TaxiSymbolTest {
    @Test
    fun taxiBodyIsBuiltFromTheStreetLibrarySymbol() {
        val b = FlatBufferBuilder()
        val light = dob(b, "taxi_light", null, 0)
        val taxi = dob(b, "TaxiSymbol", "true", b.createVectorOfTables(intArrayOf(light)))
        b.finish(dob(b, null, null, b.createVectorOfTables(intArrayOf(taxi))))
        val renderer = MpPixiRenderer("test", object : Stage.StageFactory {
            override fun create(renderer: MpPixiRenderer) = Stage(renderer)
        })
        val factory = ArmatureFactory()
        factory.setSpriteTree(TextureBinding(MpTexture(renderer.textureManager, 0), DobNode.getRoot(b.dataBuffer())))
        val life = StreetLife("street")
        life.mainFactory = factory

        val car = TaxiSymbol(life)

        assertEquals("TaxiSymbol", car.getContainer().name)
        assertEquals(listOf("taxi_light"), car.getContainer().children.map { it.name })
    }

    private fun dob(b: FlatBufferBuilder, name: String?, named: String?, children: Int): Int {
        val n = name?.let { b.createString(it) } ?: 0
        val f = named?.let { b.createString(it) } ?: 0
        b.startTable(12)
        if (n != 0) b.addOffset(0, n, 0)
        if (f != 0) b.addOffset(2, f, 0)
        if (children != 0) b.addOffset(11, children, 0)
        return b.endTable()
    }
}
