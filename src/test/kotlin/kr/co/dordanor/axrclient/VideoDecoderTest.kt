package kr.co.dordanor.axrclient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class VideoDecoderTest {
    /**
     * Polls every 5 ms for up to 2 s, then returns without failing, so the assertion after it
     * reports a timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 2000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
        }
    }

    @Test
    fun decodeHandsOnExactlySizeBytesFromOffset() {
        val inputs = java.util.Collections.synchronizedList(mutableListOf<List<Byte>>())
        // Records each input's remaining bytes, then writes one output byte so there is an output
        // buffer to release.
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
        // The blob holds 0..19, so offset 8 with size 12 must arrive as bytes 8 to 19.
        assertEquals(listOf<List<Byte>>(List(4) { it.toByte() }, List(12) { (8 + it).toByte() }), inputs.toList())
        decoder.stop()
    }

    @Test
    fun decodedFramesAreShownInTurnWithTheirTimes() {
        val decoder = VideoDecoder(MediaBlob(1024))
        assertTrue(decoder.configure(7, "video/avc", 64, 64, 30f))
        decoder.start()
        // Nothing has been decoded yet.
        assertNull(decoder.updateNextFrame())
        val blob = MediaBlob(16)
        val shown = mutableListOf<DecodedFrameInfo>()
        fun feed(vararg frames: Pair<Int, Long>) = frames.forEach { (type, framets) ->
            assertTrue(decoder.decode(blob, 0, 8, framets, type, type == 1))
        }
        fun showUntil(framets: Long) = waitFor {
            val info = decoder.updateNextFrame()
            if (info != null && info !== shown.lastOrNull()) shown.add(info)
            info?.frameTimestamp() == framets
        }

        // 500 is a non-IDR before any IDR, so it is never shown.
        feed(3 to 500L, 1 to 1000L, 2 to 2000L, 3 to 3000L)
        showUntil(3000)
        decoder.waitNextIDR()
        // After waitNextIDR, 4000 is dropped and decoding resumes at the IDR 5000.
        feed(3 to 4000L, 2 to 5000L, 3 to 6000L)
        showUntil(6000)

        assertEquals(listOf(1000L, 2000L, 3000L, 5000L, 6000L), shown.map { it.frameTimestamp() })
        shown.forEach {
            val times = listOf(it.enqueueTime(), it.dequeueTime(), it.decodeTime(), it.renderTime(), it.updateTime())
            // Each frame's times must be positive and never decrease from enqueue to update.
            assertTrue("$times", times[0] > 0 && times == times.sorted())
        }
        // The texture ID given to configure while running, 0 once stopped.
        assertEquals(7, decoder.decodingTextureID())
        decoder.stop()
        assertEquals(0, decoder.decodingTextureID())
    }
}
