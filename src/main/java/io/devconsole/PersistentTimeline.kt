/*
 * Keeps an in-memory list of the newest stored events, capped in size, and passes each appended
 * event to persist. Appends and hydration share one lock. Trimming drops events from the oldest
 * end while the count exceeds maxEvents, which is read on every trim, so a changed limit applies
 * at the next change.
 */
package io.devconsole

import io.devconsole.storage.api.StoredEvent

internal class PersistentTimeline(
    private val maxEvents: () -> Int,
    private val persist: (StoredEvent) -> Unit,
) {
    private val events = ArrayDeque<StoredEvent>()

    fun append(event: StoredEvent) {
        synchronized(this) {
            events.addLast(event)
            trim()
        }
        // persist runs outside the lock, so slow storage does not block readers; the event is
        // persisted even if trim has already dropped it.
        persist(event)
    }

    @Synchronized fun events(): List<StoredEvent> = events.toList()

    /** Persisted events replace their live copies and go first; live events not yet persisted follow. */
    @Synchronized fun replaceHydratedForSession(sessionId: String, persisted: List<StoredEvent>) {
        val persistedIds = persisted.mapTo(HashSet()) { it.id }
        // Removes only live copies from this session whose ids came back from storage; events from
        // other sessions stay.
        val live = events.filterNot { it.sessionId == sessionId && it.id in persistedIds }
        events.clear()
        events.addAll(persisted)
        events.addAll(live)
        trim()
    }

    private fun trim() {
        // Example: maxEvents 3 with 5 events removes the two oldest; a limit of 0 empties the
        // list.
        while (events.size > maxEvents()) events.removeFirst()
    }
}
