/*
 * Describes a dequeued input frame; creating one stamps its metrics' dequeue time.
 */
package kr.co.dordanor.axrclient

data class FrameInfo(
    val framets: Long,
    val pts: Long,
    val flags: Int,
    val perfMetrics: FramePerfMetrics,
) {
    init {
        perfMetrics.dequeued()
    }

    fun frameTimestamp() = this.framets
}
