/*
 * Writes and reads timeline events in SQLite. insert writes a batch inside one transaction and
 * returns true only when every row went in. recentEvents reads the last rows written, across all
 * sessions, and returns them oldest first: rows 1..10 with limit 3 come back as 8, 9, 10.
 */
package io.devconsole.storage.room

import io.devconsole.storage.api.StoredEvent

internal class RoomEventStore(currentDatabase: () -> DevConsoleDatabase, recover: (Throwable) -> Unit) :
    RoomStore(currentDatabase, recover) {
    fun insert(events: List<StoredEvent>): Boolean = guarded(false) { db ->
        db.beginTransaction()
        try {
            events.forEach { event ->
                val row = event.run { arrayOf<Any?>(sessionId, id, domain, type, severity, title, attributesJson, payload) }
                db.execSQL("INSERT INTO events VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", row + event.timestampEpochMs)
            }
            // Reached only when every insert succeeded. An exception skips this line, so
            // endTransaction rolls back the whole batch and guarded returns false. An empty list
            // still returns true.
            db.setTransactionSuccessful()
            true
        } finally {
            db.endTransaction()
        }
    }

    /** The newest [limit] events in the order they were written, oldest first. */
    fun recentEvents(limit: Int): List<StoredEvent> = guarded(emptyList()) { db ->
        db.rows(
            "SELECT session_id, id, domain, type, severity, title, attributes_json, payload, timestamp_epoch_ms " +
                "FROM events ORDER BY rowid DESC LIMIT ?",
            limit.toString(),
        ) { c ->
            StoredEvent(
                c.getLong(1), c.getString(0), c.getString(2), c.getString(3), c.getString(4), c.getString(5),
                c.getString(6), c.getString(7), c.getLong(8),
            )
        }.asReversed()
    }
}
