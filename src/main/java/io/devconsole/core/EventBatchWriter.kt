package io.devconsole.core

import io.devconsole.storage.api.StoredEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Hands pending events to [write] every 500 ms; a refused batch counts as dropped. */
internal class EventBatchWriter(
    scope: CoroutineScope,
    private val write: (List<StoredEvent>) -> Boolean,
    private val onDropped: (Int) -> Unit,
) {
    private val pending = mutableListOf<StoredEvent>()
    /**
     * Starts on construction and runs until stopped or until the scope is cancelled.
     */
    private val loop = scope.launch {
        while (true) {
            delay(500)
            flush()
        }
    }

    fun enqueue(event: StoredEvent) = synchronized(pending) { pending += event }

    suspend fun flushAndStop() {
        // The loop is cancelled and joined first, so it cannot flush concurrently with the final
        // flush.
        loop.cancelAndJoin()
        flush()
    }

    /** Ends the loop without writing: what is pending is counted as dropped. */
    fun stop() {
        loop.cancel()
        drain().size.takeIf { it > 0 }?.let(onDropped)
    }

    /**
     * Copies and clears under one lock, so an event enqueued meanwhile falls into the next batch
     * and is neither lost nor doubled.
     */
    private fun drain(): List<StoredEvent> = synchronized(pending) { pending.toList().also { pending.clear() } }

    private fun flush() {
        val batch = drain()
        // An empty batch never reaches write.
        if (batch.isNotEmpty() && !write(batch)) onDropped(batch.size)
    }
}
