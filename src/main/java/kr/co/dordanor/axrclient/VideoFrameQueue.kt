/*
 * Stores encoded frames back to back in a ring over the blob's ByteBuffer, with a FIFO list of
 * FrameItem recording where each frame lies and its timing and flags. push copies a frame in,
 * splitting it at the wrap point when needed, and pop copies the oldest frame into a caller buffer
 * and returns its FrameInfo. After a clear or an overflow, frames are dropped until an IDR
 * arrives, though parameter sets pass. All public methods except waitNextIDR hold the queue's
 * monitor.
 */
package kr.co.dordanor.axrclient

import android.util.Log
import java.nio.Buffer
import java.nio.ByteBuffer

class VideoFrameQueue(buffer: MediaBlob, maxFrameCount: Int) {

    private enum class FrameType(val value: Int) {
        UNKNOWN(0),
        ParameterSet(1),
        IDR(2),
        NonIDR(3)
    }

    /**
     * first is the ring offset where the frame starts and last is where the next one starts; first
     * greater than last marks a frame that wraps.
     */
    private data class FrameItem(val first: Int,
                                 val last: Int,
                                 val size: Int,
                                 val framets: Long,
                                 val pts: Long,
                                 val flags: Int) {
        val perfMetrics = FramePerfMetrics()

        init {
            perfMetrics.enqueued()
        }
    }

    private val _data: ByteBuffer = buffer.buffer()
    private val _items: MutableList<FrameItem> = mutableListOf()
    private val _maxFrameCount = maxFrameCount
    /**
     * _first is the start of the oldest stored frame and _last the write position for the next;
     * both go back to 0 whenever the queue empties.
     */
    private var _first = 0
    private var _last = 0
    /**
     * While true, push keeps only parameter sets and IDR frames.
     */
    private var _waitingIdr = true

    /**
     * Free bytes are the capacity minus the used span when _last is at or ahead of _first, and
     * otherwise the gap up to _first. Example: capacity 100, _first 20, _last 70 gives 50.
     */
    private fun getRemaining() : Int {
        return if (_first <= _last) {
            _data.capacity() - (_last - _first)
        } else {
            _first - _last
        }
    }

    fun getSize() : Int {
        synchronized (this) {
            return _items.size
        }
    }

    fun push(data: ByteBuffer, framets: Long, pts: Long, type: Int, flags: Int) : Boolean {
        synchronized (this) {
            // An overflow empties the whole queue and re-arms the IDR wait, so decoding resumes at
            // the next IDR; this is the only path that returns false.
            if (_items.size >= _maxFrameCount || getRemaining() < data.remaining()) {
                Log.d("javaClass", "[onairxr] video frame queue is full: size = ${_items.size}")
                unsafeClear()
                return false
            }

            if (type != FrameType.ParameterSet.value && _waitingIdr) {
                if (type != FrameType.IDR.value) {
                    return true  // drop this frame.
                }
                _waitingIdr = false
            }

            val oldlast = _last
            val size = data.remaining()
            _last += data.remaining()
            // Wrap example: capacity 100, oldlast 90 and 25 bytes give _last 15, with 10 bytes
            // written at 90..99 and 15 at 0..14. A frame ending exactly at capacity sets _last to
            // 0 and skips the second copy.
            if (_last >= _data.capacity()) {
                _last -= _data.capacity()
                ((_data.duplicate() as Buffer).limit(_data.capacity()).position(oldlast) as ByteBuffer)
                    .put((data.duplicate() as Buffer).limit(data.position() + _data.capacity() - oldlast) as ByteBuffer)
                if (_last > 0) {
                    ((_data.duplicate() as Buffer).limit(_last).position(0) as ByteBuffer)
                        .put((data.duplicate() as Buffer).position(data.position() + _data.capacity() - oldlast) as ByteBuffer)
                }
            } else {
                ((_data.duplicate() as Buffer).limit(_last).position(oldlast) as ByteBuffer)
                    .put(data)
            }

            _items.add(FrameItem(oldlast, _last, size, framets, pts, flags))
            return true
        }
    }

    fun pop(outbuf: ByteBuffer) : FrameInfo? {
        synchronized (this) {
            if (!_items.isEmpty()) {
                val item = _items[0]
                // A frame that the caller's buffer cannot hold whole stays queued.
                if (outbuf.remaining() < item.size) {
                    return null
                }
                _items.removeAt(0)
                // A wrapping frame is copied in two parts, first up to capacity and then from 0.
                if (item.first > item.last) {
                    outbuf.put((_data.duplicate() as Buffer).limit(_data.capacity()).position(item.first) as ByteBuffer)
                    outbuf.put((_data.duplicate() as Buffer).limit(item.last).position(0) as ByteBuffer)
                } else {
                    outbuf.put((_data.duplicate() as Buffer).limit(item.first + item.size).position(item.first) as ByteBuffer)
                }
                // The next frame starts where this one ended; an empty queue resets both offsets
                // to 0.
                if (_items.isNotEmpty()) {
                    _first = item.last
                } else {
                    _first = 0
                    _last = 0
                }
                return FrameInfo(item.framets, item.pts, item.flags, item.perfMetrics)
            } else {
                return null
            }
        }
    }

    fun waitNextIDR() {
        _waitingIdr = true
    }

    fun clear() {
        synchronized (this) {
            unsafeClear()
        }
    }

    private fun unsafeClear() {
        _items.clear()
        _first = 0
        _last = 0
        _waitingIdr = true
    }
}
