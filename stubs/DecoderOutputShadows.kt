// Stand-in for the device's decoder-to-texture path (not the device's code): Robolectric's MediaCodec
// is a passthrough copy and its SurfaceTexture never receives a frame. These shadows, registered in
// robolectric.properties, hand a released output buffer's render timestamp to the SurfaceTexture
// behind the codec's Surface, which signals onFrameAvailable and latches it on updateTexImage().
package stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCrypto
import android.os.Handler
import android.view.Surface
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSurface
import org.robolectric.shadows.ShadowSurfaceTexture

@Implements(MediaCodec::class)
class RenderingMediaCodec : ShadowMediaCodec() {
    private var _surface: Surface? = null

    @Implementation(minSdk = 27)
    override fun native_configure(keys: Array<String>?, values: Array<Any>?, surface: Surface?, crypto: MediaCrypto?,
                                  @ClassName("android.os.IHwBinder") descramblerBinder: Any?, flags: Int) {
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags)
        _surface = surface
    }

    @Implementation
    override fun releaseOutputBuffer(index: Int, renderTimestampNs: Long) {
        super.releaseOutputBuffer(index, renderTimestampNs)
        val texture = Shadow.extract<ShadowSurface>(_surface ?: return).surfaceTexture ?: return
        Shadow.extract<FrameSurfaceTexture>(texture).frameRendered(renderTimestampNs)
    }
}

@Implements(SurfaceTexture::class)
class FrameSurfaceTexture : ShadowSurfaceTexture() {
    @RealObject
    private lateinit var _texture: SurfaceTexture
    private val _pendingTimestamps = ArrayDeque<Long>()
    private var _timestamp = 0L
    private var _listener: SurfaceTexture.OnFrameAvailableListener? = null
    private var _handler: Handler? = null

    @Implementation
    protected fun setOnFrameAvailableListener(listener: SurfaceTexture.OnFrameAvailableListener?, handler: Handler?) {
        _listener = listener
        _handler = handler
    }

    fun frameRendered(timestampNs: Long) {
        synchronized(_pendingTimestamps) { _pendingTimestamps.addLast(timestampNs) }
        val listener = _listener ?: return
        // With a null handler this stub never calls the listener, whereas Android's SurfaceTexture
        // still invokes it, on an arbitrary thread.
        _handler?.post { listener.onFrameAvailable(_texture) }
    }

    @Implementation
    protected fun updateTexImage() {
        synchronized(_pendingTimestamps) { _timestamp = _pendingTimestamps.removeFirstOrNull() ?: _timestamp }
    }

    @Implementation
    protected fun getTimestamp(): Long = _timestamp
}
