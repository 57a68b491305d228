// Does the host's part (the engine's native plug-in, not in this project) and no more: creates
// VideoDecoder, feeds it a few encoded frames of its own and calls updateNextFrame() as a render loop
// would, printing each frame shown. Runs under Robolectric with the stubs/ stand-in:
//   mvn -q test -Dtest=VideoDecoderExample
package kr.co.dordanor.axrclient

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoDecoderExample {
    @Test
    fun run() {
        // 64 * 1024 = 65536 bytes for the decoder's own MediaBlob.
        val decoder = VideoDecoder(MediaBlob(64 * 1024))
        // 72f matches the 72 Hz render loop below.
        decoder.configure(1, "video/avc", 1280, 720, 72f)
        decoder.start()

        // H.264 NAL units behind a start code: parameter sets, an IDR, then non-IDR frames
        val frames = listOf(1 to listOf(0x67, 0x42, 0x68, 0xce), 2 to listOf(0x65, 0x88, 0x84),
                            3 to listOf(0x41, 0x9a, 0x21), 3 to listOf(0x41, 0x9a, 0x42), 3 to listOf(0x41, 0x9a, 0x63))
        // Each frame here is at most 4 + 4 = 8 bytes, so 1024 bytes always holds one.
        val input = MediaBlob(1024)
        var shown: DecodedFrameInfo? = null
        frames.forEachIndexed { i, (type, nal) ->
            input.buffer().clear()
            (listOf(0, 0, 0, 1) + nal).forEach { input.buffer().put(it.toByte()) }
            // Size counts the 4-byte start code plus the NAL bytes; frame timestamps run 1000,
            // 2000 and so on.
            decoder.decode(input, 0, 4 + nal.size, 1000L * (i + 1), type, type == 1)

            // 30 ticks of 14 ms (about 1/72 s) wait at most about 420 ms per frame.
            for (tick in 0 until 30) {  // a 72 Hz render loop, until this frame is on the texture
                val info = decoder.updateNextFrame()
                // The same info can come back on later ticks, so only a new object counts as
                // shown.
                if (info != null && info !== shown) {
                    shown = info
                    println("frame ${info.frameTimestamp()} shown: ${(info.updateTime() - info.enqueueTime()) / 1000} us from enqueue to update")
                    break
                }
                Thread.sleep(14)
            }
        }
        decoder.stop()
    }
}
