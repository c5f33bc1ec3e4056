/*
 * Turns capture calls into StoredEvent rows on the persistent timeline. CaptureTimelineBridge
 * stamps each event with a fresh id and the session id, taking both from its suppliers at emit
 * time, and then calls recordPublished. SessionMarkerRecorder uses the bridge to write session
 * lifecycle markers.
 */
package io.devconsole

import io.devconsole.api.EventSeverity
import io.devconsole.api.StopReason
import io.devconsole.storage.api.StoredEvent

internal class CaptureTimelineBridge(
    private val activeSessionId: () -> String,
    private val nextId: () -> Long,
    private val recordPublished: () -> Unit,
    private val timeline: PersistentTimeline,
) {
    fun emit(
        domain: String,
        type: String,
        severity: EventSeverity,
        title: String,
        attributesJson: String = "{}",
        capturePayload: String? = null,
        timestampEpochMs: Long = System.currentTimeMillis(),
    ) {
        // Both suppliers run for each event, so a session change between calls is picked up;
        // severity is stored as its enum name.
        timeline.append(
            StoredEvent(
                nextId(), activeSessionId(), domain, type, severity.name, title, attributesJson, capturePayload,
                timestampEpochMs,
            ),
        )
        // Runs only after append returns; if append throws, recordPublished is not called.
        recordPublished()
    }
}

internal class SessionMarkerRecorder(private val bridge: CaptureTimelineBridge) {
    fun storageRecovered() =
        bridge.emit("session", "session.storage_recovered", EventSeverity.WARNING, "Storage was reset after a failure")

    /**
     * The reason is written into the attributes as {"reason":label}, with the label taken from
     * markerLabel.
     */
    fun stopped(reason: StopReason) = bridge.emit(
        "session", "session.stopped", EventSeverity.INFO, "Session stopped", """{"reason":"${reason.markerLabel()}"}""",
    )
}
