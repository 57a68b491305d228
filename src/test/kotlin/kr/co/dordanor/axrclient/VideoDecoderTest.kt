package kr.co.dordanor.axrclient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class VideoDecoderTest {
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 2000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
        }
    }

    @Test
    fun decodeHandsOnExactlySizeBytesFromOffset() {
        val inputs = java.util.Collections.synchronizedList(mutableListOf<List<Byte>>())
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(64, 64) { input, output ->
            inputs.add(List(input.remaining()) { input.get() })
            output.put(0)
        })
        val decoder = VideoDecoder(MediaBlob(1024))
        assertTrue(decoder.configure(7, "video/avc", 64, 64, 30f))
        decoder.start()
        val blob = MediaBlob(256)
        for (i in 0 until 20) blob.buffer().put(i.toByte())

        assertTrue(decoder.decode(blob, 0, 4, 1000, 2, false))
        assertTrue(decoder.decode(blob, 8, 12, 2000, 3, false))
        // the codec takes the next input once the last output is released
        waitFor { decoder.updateNextFrame(); inputs.size >= 2 }
        assertEquals(listOf<List<Byte>>(List(4) { it.toByte() }, List(12) { (8 + it).toByte() }), inputs.toList())
        decoder.stop()
    }
}
