/*
 * Holds a decoded output buffer's id, frame timestamp and presentation time, and stamps the decode
 * time on any attached metrics when created.
 */
package kr.co.dordanor.axrclient

data class DecodedFrameInfo(
    val bufid: Int,
    val framets: Long = 0,
    var pts: Long = 0,
    val perfMetrics: FramePerfMetrics? = null,
) {
    init {
        // Because this runs on every construction, copy() also restamps the same shared metrics
        // object.
        perfMetrics?.decoded()
    }

    // A zero frame timestamp marks a frame that should not be shown
    val shouldSkip: Boolean
        get() = framets == 0L

    fun frameTimestamp() = this.framets
    /**
     * These getters return -1 when no metrics object was attached.
     */
    fun enqueueTime() = perfMetrics?.enqueueTime ?: -1L
    fun dequeueTime() = perfMetrics?.dequeueTime ?: -1L
    fun decodeTime() = perfMetrics?.decodeTime ?: -1L
    fun renderTime() = perfMetrics?.renderTime ?: -1L
    fun updateTime() = perfMetrics?.updateTime ?: -1L
}
