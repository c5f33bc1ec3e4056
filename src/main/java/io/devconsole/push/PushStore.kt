/*
 * Push event model and an in-memory store. The store keeps a copy-on-write list, so appends from
 * several threads never break a concurrent read, and events() returns a snapshot list.
 */
package io.devconsole.push

import java.util.concurrent.CopyOnWriteArrayList

enum class PushLifecycle { RECEIVED, OPENED }

data class PushEvent(
    val provider: String,
    val lifecycle: PushLifecycle,
    val messageId: String? = null,
    val simulated: Boolean = false,
    val receivedAtEpochMs: Long = System.currentTimeMillis(),
)

interface PushStore {
    fun append(event: PushEvent)

    fun events(): List<PushEvent>
}

internal class InMemoryPushStore : PushStore {
    private val events = CopyOnWriteArrayList<PushEvent>()

    override fun append(event: PushEvent) { events += event }

    override fun events(): List<PushEvent> = events.toList()
}
