/*
 * Stores session rows and applies retention. insert writes one session, and sessions() reads every
 * session newest first, computing counts and a size estimate from the events and attachments
 * tables. The estimate adds blob lengths to the character length of each event's title, attributes
 * and payload; title "ab" with attributes "{}" and no payload counts 4. enforceRetention reads the
 * mutable policy on each call.
 */
package io.devconsole.storage.room

import io.devconsole.storage.api.SessionRetentionPolicy
import io.devconsole.storage.api.StoredSession
import io.devconsole.storage.api.StoredSessionStatus

internal class RoomSessionStore(
    currentDatabase: () -> DevConsoleDatabase,
    recover: (Throwable) -> Unit,
    var policy: SessionRetentionPolicy,
) : RoomStore(currentDatabase, recover) {
    fun insert(session: StoredSession): Boolean = guarded(false) { db ->
        db.execSQL(
            "INSERT INTO sessions VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            session.run {
                // Eleven values in sessions column order, with status stored as its enum name.
                arrayOf<Any?>(
                    id, status.name, startedAtEpochMs, startedAtElapsedNs, packageName, versionName, versionCode,
                    buildType, deviceModel, androidSdkInt, androidRelease,
                )
            },
        )
        true
    }

    /** Newest first; a session's records are its events and attachments, its bytes their stored sizes. */
    fun sessions(): List<StoredSession> = guarded(emptyList()) { db ->
        db.rows(
            "SELECT s.*, " +
                "(SELECT count(*) FROM events WHERE session_id = s.id) + " +
                "(SELECT count(*) FROM attachments WHERE session_id = s.id), " +
                "(SELECT ifnull(sum(length(bytes)), 0) FROM attachments WHERE session_id = s.id) + " +
                "(SELECT ifnull(sum(length(title || attributes_json || ifnull(payload, ''))), 0) FROM events " +
                "WHERE session_id = s.id) " +
                "FROM sessions s ORDER BY started_at_epoch_ms DESC",
        ) { c ->
            StoredSession(
                c.getString(0), StoredSessionStatus.valueOf(c.getString(1)), c.getLong(2), c.getLong(3), c.getString(4),
                c.getString(5), c.getLong(6), c.getString(7), c.getString(8), c.getInt(9), c.getString(10),
                c.getInt(11), c.getLong(12),
            )
        }
    }

    /** Keeps [sessionId], drops others too old or past maxSessions, then its oldest bodies while over maxSessionBytes. */
    fun enforceRetention(sessionId: String): Unit = guarded(Unit) { db ->
        val cutoff = System.currentTimeMillis() - policy.maxAgeMs
        // The kept session is excluded. With maxSessions 20, the 19 newest other sessions at index
        // 0 to 18 survive and index 19 onward is deleted; any session older than the cutoff is
        // deleted whatever its rank. A maxSessions of 1 or less deletes every other session.
        db.rows("SELECT id, started_at_epoch_ms FROM sessions WHERE id != ? ORDER BY started_at_epoch_ms DESC", sessionId) {
            it.getString(0) to it.getLong(1)
        }.filterIndexed { index, (_, startedAt) -> index >= policy.maxSessions - 1 || startedAt < cutoff }
            .forEach { (id, _) ->
                db.delete("events", "session_id = ?", arrayOf(id))
                // A session's events and attachments are deleted before its row.
                db.delete("attachments", "session_id = ?", arrayOf(id))
                db.delete("sessions", "id = ?", arrayOf(id))
            }
        // Oldest first by creation time, with rowid breaking ties between attachments written in
        // the same millisecond.
        val oldestFirst = db.rows(
            "SELECT id, length(bytes) FROM attachments WHERE session_id = ? ORDER BY created_at_ms, rowid", sessionId,
        ) { it.getString(0) to it.getLong(1) }
        // Only attachment bytes count here; event text is never trimmed.
        var bytes = oldestFirst.sumOf { it.second }
        for ((id, size) in oldestFirst) {
            // Example: sizes 10, 20 and 30 with a limit of 40 total 60, so 10 and then 20 are
            // deleted, leaving 30.
            if (bytes <= policy.maxSessionBytes) break
            db.delete("attachments", "id = ?", arrayOf(id))
            bytes -= size
        }
    }
}
