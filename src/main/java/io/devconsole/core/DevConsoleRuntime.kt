/*
 * Holds the SDK's in-process status: one random session id per runtime instance, counters of
 * initializations and of published and dropped events, and the server lifecycle state. The
 * counters are atomic and the state is volatile, so any thread may update them. health() copies
 * all four into an SdkHealth value.
 */
package io.devconsole.core

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal sealed class SdkState {
    object Idle : SdkState()
    object Running : SdkState()
    object PermissionRequired : SdkState()
    object Stopped : SdkState()
    data class Failed(val message: String) : SdkState()
}

internal data class SdkHealth(
    val state: SdkState,
    val initializationCount: Int,
    val publishedEventCount: Long,
    val droppedEventCount: Long,
)

internal class DevConsoleRuntime {
    /**
     * Generated once when the runtime is created and never changed, so every event from one
     * instance shares it.
     */
    private val sessionId = UUID.randomUUID().toString()
    private val initializations = AtomicInteger()
    private val published = AtomicLong()
    private val dropped = AtomicLong()

    /**
     * Starts as Idle; the server* methods overwrite it without checking the previous state, so any
     * transition is allowed.
     */
    @Volatile private var state: SdkState = SdkState.Idle

    fun currentSessionId(): String = sessionId

    fun initialized() { initializations.incrementAndGet() }
    fun recordPublishedEvent() { published.incrementAndGet() }
    /**
     * Adds the whole batch size; for example, a refused batch of 12 raises the total by 12.
     */
    fun recordDroppedEvents(count: Int) { dropped.addAndGet(count.toLong()) }
    fun serverStarted() { state = SdkState.Running }
    fun serverRequiresPermission() { state = SdkState.PermissionRequired }
    fun serverFailed(message: String) { state = SdkState.Failed(message) }
    fun serverStopped() { state = SdkState.Stopped }

    fun health(): SdkHealth = SdkHealth(state, initializations.get(), published.get(), dropped.get())
}
