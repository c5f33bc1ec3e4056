/*
 * Forwards push events to a wrapped store, then emits a matching timeline entry, both under one
 * lock so callers sharing it see writes and entries paired in order.
 */
package io.devconsole

import io.devconsole.api.EventSeverity
import io.devconsole.push.PushEvent
import io.devconsole.push.PushStore

/** Wraps a [PushStore] and mirrors only successful appends into the shared timeline. */
internal class TeeingPushStore(
    private val delegate: PushStore,
    private val bridge: CaptureTimelineBridge,
    private val liveCaptureLock: Any = Any(),
) : PushStore {
    override fun append(event: PushEvent) {
        synchronized(liveCaptureLock) {
            // If this throws, the exception escapes and no timeline entry is emitted.
            delegate.append(event)
            // Emission errors are swallowed, so the caller never sees a failure after the event is
            // stored.
            runCatching {
                bridge.emit(
                    domain = "push",
                    type = "push.${event.lifecycle.name.lowercase()}",
                    severity = EventSeverity.INFO,
                    title = "Push ${event.lifecycle.name.lowercase()}: ${event.messageId ?: event.provider}",
                    attributesJson = """{"provider":"${event.provider.escapeJson()}","simulated":"${event.simulated}"}""",
                    capturePayload = CapturePayloadCodec.push(event),
                    timestampEpochMs = event.receivedAtEpochMs,
                )
            }
        }
    }

    /**
     * Reads bypass the lock and come straight from the delegate.
     */
    override fun events(): List<PushEvent> = delegate.events()
}
