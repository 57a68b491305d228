/*
 * Tests VideoFrameQueue only through its public calls. push stores a frame's bytes in a byte ring
 * backed by a MediaBlob, along with framets, pts, a frame type and flags, and the queue is bounded
 * by both ring bytes and a frame count. pop copies the oldest frame into a caller's buffer. The
 * tests pin down wrap-around, emptying on overflow, dropping frames until an IDR (type 2 here),
 * and a too-small pop buffer.
 */
package kr.co.dordanor.axrclient

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoFrameQueueTest {
    /**
     * The buffer is flipped so that position is 0 and limit falls just after the last byte
     * written, which marks the frame's extent.
     */
    private fun frame(vararg bytes: Int): ByteBuffer {
        val blob = MediaBlob(64).buffer()
        bytes.forEach { blob.put(it.toByte()) }
        blob.flip()
        return blob
    }

    /**
     * pop advances out's position by the frame's length, so copying the backing array up to that
     * position yields exactly the frame's bytes; a null pop gives null.
     */
    private fun popBytes(queue: VideoFrameQueue, capacity: Int = 64): ByteArray? {
        val out = ByteBuffer.allocate(capacity)
        queue.pop(out) ?: return null
        return out.array().copyOf(out.position())
    }

    @Test
    fun framesComeOutByteForByteAcrossTheWrapPoint() {
        // The 5-byte and 2-byte frames fill ring offsets 0 to 6. Popping the first frees offsets 0
        // to 4, so the later 4-byte push can only fit by wrapping.
        val queue = VideoFrameQueue(MediaBlob(8), 4)
        assertTrue(queue.push(frame(1, 2, 3, 4, 5), 100, 10, 2, 0))
        assertTrue(queue.push(frame(6, 7), 200, 20, 3, 0))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), popBytes(queue))
        // bytes 7 to 11 of the ring: the frame wraps around to its start
        assertTrue(queue.push(frame(9, 10, 11, 12), 300, 30, 3, 4))
        assertEquals(2, queue.getSize())
        assertArrayEquals(byteArrayOf(6, 7), popBytes(queue))
        val out = ByteBuffer.allocate(8)
        val info = queue.pop(out)!!
        assertArrayEquals(byteArrayOf(9, 10, 11, 12), out.array().copyOf(out.position()))
        assertEquals(300L, info.framets)
        assertEquals(30L, info.pts)
        assertEquals(4, info.flags)
        assertEquals(0, queue.getSize())
    }

    @Test
    fun aPushThatDoesNotFitClearsTheQueue() {
        val byCount = VideoFrameQueue(MediaBlob(64), 2)
        assertTrue(byCount.push(frame(1), 1, 1, 2, 0))
        assertTrue(byCount.push(frame(2), 2, 2, 3, 0))
        // The count limit of 2 is already reached, so this push fails and empties the whole queue.
        assertFalse(byCount.push(frame(3), 3, 3, 3, 0))
        assertEquals(0, byCount.getSize())

        val byBytes = VideoFrameQueue(MediaBlob(4), 12)
        assertTrue(byBytes.push(frame(1, 2, 3), 1, 1, 2, 0))
        // Three of the four ring bytes are in use, so a 2-byte frame would need 5.
        assertFalse(byBytes.push(frame(4, 5), 2, 2, 3, 0))
        assertEquals(0, byBytes.getSize())
        // after a clear the queue waits for the next IDR
        assertTrue(byBytes.push(frame(6), 3, 3, 3, 0))
        // push still returns true even though nothing was stored, so true does not mean the frame
        // was queued.
        assertEquals(0, byBytes.getSize())
    }

    @Test
    fun nonIdrFramesAreDroppedUntilAnIdr() {
        val queue = VideoFrameQueue(MediaBlob(64), 12)
        // A new queue is already waiting for an IDR, so this type 3 frame is dropped; the type 1
        // and type 2 frames that follow are kept, and from there the type 3 frame at framets 4 is
        // kept as well.
        assertTrue(queue.push(frame(3), 1, 1, 3, 0))
        assertTrue(queue.push(frame(1), 2, 2, 1, 0))
        assertTrue(queue.push(frame(2), 3, 3, 2, 0))
        assertTrue(queue.push(frame(3), 4, 4, 3, 0))
        queue.waitNextIDR()
        assertTrue(queue.push(frame(3), 5, 5, 3, 0))
        assertTrue(queue.push(frame(2), 6, 6, 2, 0))
        // Each pop gets a fresh 8-byte buffer, and the sequence ends at the first null, when the
        // queue is empty.
        val framets = generateSequence { queue.pop(ByteBuffer.allocate(8))?.framets }.toList()
        assertEquals(listOf(2L, 3L, 4L, 6L), framets)
    }

    @Test
    fun popIntoATooSmallBufferKeepsTheFrame() {
        val queue = VideoFrameQueue(MediaBlob(64), 12)
        queue.push(frame(1, 2, 3), 1, 1, 2, 0)
        // Three bytes cannot fit in 2, so pop returns null and leaves the frame queued.
        assertNull(popBytes(queue, 2))
        assertEquals(1, queue.getSize())
        assertArrayEquals(byteArrayOf(1, 2, 3), popBytes(queue))
    }
}
