/*
 * Feeds encoded video frames through an asynchronous MediaCodec into a SurfaceTexture and reports
 * which frame the texture currently shows. decode() copies bytes into a VideoFrameQueue, and
 * together with onInputBufferAvailable it moves them into free codec input buffers. Each queued
 * frame's info is also added to the decoding queue so that onOutputBufferAvailable can pair output
 * buffers with it. updateNextFrame then releases one decoded buffer to the surface, waits for
 * onFrameAvailable, latches the texture and matches its timestamp against the rendered queue.
 * configure must come before start; codec and frame-available callbacks run on the handler thread,
 * and the shared queues are guarded by the input-queue monitor, the decoding-queue monitor and
 * _renderLock.
 */
package kr.co.dordanor.axrclient

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log
import android.view.Surface
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class VideoDecoder(buffer: MediaBlob) : MediaCodec.Callback(), SurfaceTexture.OnFrameAvailableListener {

    private var _mediaFormat: MediaFormat? = null
    private var _outputFormat: MediaFormat? = null
    private var _decoder: MediaCodec? = null
    private var _decodingTexture: SurfaceTexture? = null
    private var _decodingSurface: Surface? = null
    private var _decodingTextureID: Int = 0

    private var _frameQueue: VideoFrameQueue = VideoFrameQueue(buffer, MAX_ENCODED_FRAME_COUNT)
    /**
     * Ids of codec input buffers handed over by onInputBufferAvailable but not yet filled; guarded
     * by its own monitor, and the head is always filled first.
     */
    private var _inputBufferQueue: MutableList<Int> = mutableListOf()
    /**
     * FrameInfo of frames submitted to the codec, in submission order, which
     * onOutputBufferAvailable consumes to label output buffers by pts.
     */
    private var _decodingFrameQueue: MutableList<FrameInfo> = mutableListOf()
    /**
     * Output buffers not yet released back to the codec; read and written only under _renderLock.
     */
    private var _decodedFrameQueue: MutableList<DecodedFrameInfo> = mutableListOf()
    /**
     * Frames already released for rendering that still wait to be matched to the texture
     * timestamp.
     */
    private var _renderedFrameQueue: MutableList<DecodedFrameInfo> = mutableListOf()
    /**
     * Count of onFrameAvailable callbacks not yet latched with updateTexImage; guarded by
     * _renderLock and signalled through _renderCondvar.
     */
    private var _updatingCount: Int = 0
    private var _lastOutputFrameInfo: DecodedFrameInfo? = null

    private val _renderLock: ReentrantLock = ReentrantLock()
    private val _renderCondvar: Condition = _renderLock.newCondition()

    private val _decoderHandlerThread = HandlerThread("decoder handler", Process.THREAD_PRIORITY_URGENT_DISPLAY)

    /**
     * Returns 0 both before configure has created a decoder and after stop.
     */
    fun decodingTextureID(): Int {
        if (_decoder == null) {
            return 0
        }
        return _decodingTextureID
    }

    /**
     * Builds a SurfaceTexture on the caller's GL texture id, with frame-available callbacks posted
     * to the handler thread, then creates a decoder whose output goes to a Surface over that
     * texture. Any exception releases the texture and returns false.
     */
    fun configure(decodingTextureID: Int, mimeType: String, width: Int, height: Int, framerate: Float): Boolean {
        try {
            if (!_decoderHandlerThread.isAlive) {
                _decoderHandlerThread.start()
            }

            _decodingTextureID = decodingTextureID
            val texture = SurfaceTexture(decodingTextureID)
            texture.setDefaultBufferSize(width, height)
            texture.setOnFrameAvailableListener(this, Handler(_decoderHandlerThread.looper))
            _decodingTexture = texture
            _decodingSurface = Surface(_decodingTexture)

            val format = MediaFormat.createVideoFormat(mimeType, width, height)
            // The frame-rate keys are set only for a positive framerate; zero or negative leaves
            // them out.
            if (framerate > 0) {
                format.setFloat("frame-rate", framerate)
                format.setFloat("operating-rate", framerate)
            }
            format.setLong("durationUs", Long.MAX_VALUE)
            format.setInteger("max-width", width)
            format.setInteger("max-height", height)
            format.setInteger("priority", 0)
            format.setInteger("push-blank-buffers-on-shutdown", 1)
            _mediaFormat = format

            val codec = MediaCodec.createDecoderByType(mimeType)
            codec.setCallback(this, Handler(_decoderHandlerThread.looper))
            codec.configure(_mediaFormat, _decodingSurface, null, 0)
            Log.d("[DEBUG]", "input format: ${codec.inputFormat}")
            Log.d("[DEBUG]", "output format: ${codec.outputFormat}")
            Log.d("[DEBUG]", "configure framerate: $framerate")
            _decoder = codec

            return true
        } catch (e: Exception) {
            Log.d(::VideoDecoder.javaClass.name, "failed to configure: $e")
            _decodingTexture?.release()
            return false
        }
    }

    /**
     * Empties every queue and re-arms the IDR wait before starting the codec, so frame info from
     * an earlier run can never pair with new output. With no configured decoder only the clearing
     * happens.
     */
    fun start() {
        _frameQueue.clear()
        _inputBufferQueue.clear()
        _decodingFrameQueue.clear()
        _decodedFrameQueue.clear()
        _renderedFrameQueue.clear()
        _updatingCount = 0
        _lastOutputFrameInfo = null

        if (!_decoderHandlerThread.isAlive) {
            _decoderHandlerThread.start()
        }
        _decoder?.start()
    }

    fun stop() {
        _decoder?.stop()
        _decoder?.release()
        _decoder = null
        _decodingTexture?.release()
        _decodingTexture = null
        _decodingSurface = null
        _decoderHandlerThread.quit()
    }

    fun waitNextIDR() {
        _frameQueue.waitNextIDR()
    }

    /**
     * Narrows the blob's buffer to offset..offset + size and pushes that slice, using the current
     * System.nanoTime() as pts, then tries to fill free input buffers. It shares the monitor with
     * onInputBufferAvailable so queueNextInputBuffer never runs twice at once. Returns false only
     * when the frame queue overflowed and was emptied; frames dropped while waiting for an IDR
     * still return true.
     */
    fun decode(blob: MediaBlob, offset: Int, size: Int, framets: Long, type: Int, isCodecConfig: Boolean): Boolean {
        synchronized(_inputBufferQueue) {
            val ret = _frameQueue.push((blob.buffer() as Buffer).limit(offset + size).position(offset) as ByteBuffer, framets, System.nanoTime(),
                                       type, if (isCodecConfig) { MediaCodec.BUFFER_FLAG_CODEC_CONFIG }
                                       else { 0 })
            queueNextInputBuffer()
            return ret
        }
    }

    /**
     * Skipped frames are released first so they do not count toward the decoded-frame limit; then
     * one frame is sent to the surface and the wait of up to 3000 µs lets it arrive before
     * latching. Everything runs under _renderLock because awaitNanos needs it held. When nothing
     * new is matched, the previous frame's info comes back.
     */
    fun updateNextFrame() : DecodedFrameInfo? {
        _renderLock.withLock {
            discardInvalidDecodedFrame()
            renderNextDecodedFrame()
            updateRenderedFrameToDecodingTexture(3000)  // 3ms
            _lastOutputFrameInfo = getFrameInfoOnCurrentDecodingTexture()
        }
        return _lastOutputFrameInfo
    }

    // MediaCodec.Callback
    override fun onInputBufferAvailable(mediaCodec: MediaCodec, bufid: Int) {
        synchronized(_inputBufferQueue) {
            // The id is kept even when no encoded frame is waiting, so a later decode() can fill
            // it.
            _inputBufferQueue.add(bufid)
            queueNextInputBuffer()
        }
    }

    /**
     * Pairs the output with the oldest queued FrameInfo whose pts is not below the output's
     * presentationTimeUs, and discards older entries whose output never came. Example: with queued
     * pts 10, 20, 30 and output 20, entry 10 is dropped, 20 is used and 30 stays.
     */
    override fun onOutputBufferAvailable(mediaCodec: MediaCodec, bufid: Int, info: MediaCodec.BufferInfo) {
        val frameInfo = synchronized(_decodingFrameQueue) {
            var _frameInfo: FrameInfo? = null
            while (_decodingFrameQueue.isNotEmpty()) {
                val front = _decodingFrameQueue.removeAt(0)
                if (front.pts < info.presentationTimeUs) {
                    // 출력되지 않은 이전 프레임의 정보는 건너뛴다.
                    Log.d("javaClass", "[onairxr] on output buffer availables: skip decoding frame queue: " + front.pts + " < " + info.presentationTimeUs)
                    continue
                }
                _frameInfo = front
                break
            }
            _frameInfo
        }

        // The decoding-queue monitor is already released here; the decoded queue is taken under
        // _renderLock because updateNextFrame walks it on another thread.
        _renderLock.withLock {
            if (frameInfo != null) {
                _decodedFrameQueue.add(DecodedFrameInfo(bufid, frameInfo.framets, frameInfo.pts, frameInfo.perfMetrics))
            } else {
                // 대응하는 프레임 정보가 없으면 기본값으로 추가한다.
                _decodedFrameQueue.add(DecodedFrameInfo(bufid))
            }
        }
    }

    override fun onError(mediaCodec: MediaCodec, error: MediaCodec.CodecException) {
        Log.e(VideoDecoder::class.java.canonicalName, error.toString())
    }

    override fun onOutputFormatChanged(mediaCodec: MediaCodec, format: MediaFormat) {
        _outputFormat = format
    }

    // SurfaceTexture.OnFrameAvailableListener
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        // Wakes updateRenderedFrameToDecodingTexture if it is waiting for a frame.
        _renderLock.withLock {
            _updatingCount++
            _renderCondvar.signalAll()
        }
    }

    /**
     * The caller must hold the _inputBufferQueue monitor. Each pass fills the head buffer with the
     * next frame and submits the bytes written, measured as the position advance. It stops and
     * keeps the id when pop returns null, either because no frame is queued or because the buffer
     * is too small. On an exception it returns, leaving the head id for the next call.
     */
    private fun queueNextInputBuffer() {
        val codec = _decoder ?: return
        while (_inputBufferQueue.isNotEmpty()) {
            val bufid = _inputBufferQueue.first()
            try {
                val ib = codec.getInputBuffer(bufid) ?: continue
                val pos = ib.position()
                val info = _frameQueue.pop(ib)
                if (info != null) {
                    // 출력 콜백에서 찾을 수 있도록 queueInputBuffer 전에 추가한다.
                    synchronized(_decodingFrameQueue) {
                        _decodingFrameQueue.add(info)
                    }
                    codec.queueInputBuffer(bufid, pos, ib.position() - pos, info.pts, info.flags)
                    _inputBufferQueue.removeAt(0)
                } else {
                    break
                }
            }
            catch (e: Exception) {
                Log.d(::VideoDecoder.javaClass.name, "failed to queue input buffer: $e")
                return
            }
        }
    }

    /**
     * Releases without rendering every decoded entry flagged shouldSkip; the index only advances
     * when nothing was removed, so no entry is passed over.
     */
    private fun discardInvalidDecodedFrame() {
        var i = 0
        while (i < _decodedFrameQueue.size) {
            val info = _decodedFrameQueue[i]
            if (info.shouldSkip) {
                Log.d("javaClass", "[onairxr] discard invalid decoded frame: pts = " + info.pts)
                _decoder?.releaseOutputBuffer(info.bufid, false)
                _decodedFrameQueue.removeAt(i)
            } else {
                i++
            }
        }
    }
    /**
     * Drops the oldest entries while more than MAX_DECODED_FRAME_COUNT remain, then renders the
     * head. Example: with 4 entries, the first two are released unrendered, the third is rendered
     * and the fourth waits for the next call.
     */
    private fun renderNextDecodedFrame() {
        while (_decodedFrameQueue.isNotEmpty()) {
            val info = _decodedFrameQueue[0]
            if (_decodedFrameQueue.size > MAX_DECODED_FRAME_COUNT) {
                Log.d("javaClass", "[onairxr] render next frame: too many decoded frames are not rendered: pts = " + info.pts + ", size = " + _decodedFrameQueue.size)
                _decoder?.releaseOutputBuffer(info.bufid, false)
                _decodedFrameQueue.removeAt(0)
            } else {
                // pts is overwritten with the render timestamp, which the SurfaceTexture reports
                // back as its timestamp, and getFrameInfoOnCurrentDecodingTexture matches on it.
                info.pts = System.nanoTime()
                _decoder?.releaseOutputBuffer(info.bufid, info.pts)
                info.perfMetrics?.rendered()
                _decodedFrameQueue.removeAt(0)
                _renderedFrameQueue.add(info)
                break
            }
        }
    }

    /**
     * Waits on _renderCondvar until a frame-available callback has been counted or timeoutUs,
     * converted to ns, runs out; awaitNanos returns the time left, so a spurious wakeup keeps only
     * the remaining budget. Then updateTexImage runs once per counted callback (count 2 gives two
     * calls), and the count is reset to 0 even after a timeout.
     */
    private fun updateRenderedFrameToDecodingTexture(timeoutUs: Long) {
        var remainderNs: Long = timeoutUs * 1000
        while (_updatingCount <= 0 && remainderNs >= 0) {
            remainderNs = _renderCondvar.awaitNanos(remainderNs)
        }
        if (_updatingCount > 0) {
            var i = 0
            do {
                ++i
                _decodingTexture?.updateTexImage()
            } while (i < _updatingCount)
        }
        _updatingCount = 0
    }


    /**
     * Drops rendered entries older than the texture timestamp. The first entry at or after it is
     * returned but left in the queue, so a later call drops it once a newer frame is latched. If
     * every entry is older, the last dropped entry is returned; if the queue is empty, the
     * previous output info is returned, and null is returned without a texture.
     */
    private fun getFrameInfoOnCurrentDecodingTexture() : DecodedFrameInfo? {
        val tex = _decodingTexture ?: return null
        var info = _lastOutputFrameInfo
        var skipcnt = 0
        while (_renderedFrameQueue.isNotEmpty()) {
            info = _renderedFrameQueue[0]
            if (info.pts < tex.timestamp) {
                // texture 적용이 누락된 프레임은 backlog 중에서 무시.
                _renderedFrameQueue.removeAt(0)
                ++skipcnt
                if (skipcnt > 1) {
                    Log.d("javaClass", "[onairxr] skip rendered frame: next " + info.pts + " < released " + tex.timestamp)
                }
            } else {
                // 이 값은 visible 처리된 프레임을 말함. decodingTime은 계산하지 않음.
                info.perfMetrics?.updated()
                break
            }
        }

        return info
    }

    companion object {
        // encoded frame queue가 이 이상 쌓이면 queue를 비운다.
        const val MAX_ENCODED_FRAME_COUNT: Int = 12
        // decoded frame이 이 이상 쌓이면 frame을 버린다.
        const val MAX_DECODED_FRAME_COUNT: Int = 2
    }
}
