/*
 * Exposes recorder.storageRecovered as a no-argument callback, forwarding one call per invocation.
 */
package io.devconsole

internal class TimelineStorageRecovered(
    private val recorder: SessionMarkerRecorder,
) : () -> Unit {
    override fun invoke() {
        recorder.storageRecovered()
    }
}
