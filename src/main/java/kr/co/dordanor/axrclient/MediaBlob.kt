/*
 * Owns one direct ByteBuffer of fixed size and returns that same instance.
 */
package kr.co.dordanor.axrclient

import java.nio.ByteBuffer

class MediaBlob(size: Int) {
    private val _buffer = ByteBuffer.allocateDirect(size)
    fun buffer(): ByteBuffer = _buffer
}
