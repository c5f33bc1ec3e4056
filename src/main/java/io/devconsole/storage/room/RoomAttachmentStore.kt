/*
 * Stores network attachment bodies as BLOB rows. write refuses requests not marked sanitized
 * before touching the database, then inserts the bytes with a new UUID and the creation time. read
 * and metadata look a row up by that id and return null when it is missing or the query fails.
 */
package io.devconsole.storage.room

import io.devconsole.storage.api.AttachmentWriteRequest
import io.devconsole.storage.api.AttachmentWriteResult
import io.devconsole.storage.api.StoredAttachment
import java.util.UUID

internal class RoomAttachmentStore(currentDatabase: () -> DevConsoleDatabase, recover: (Throwable) -> Unit) :
    RoomStore(currentDatabase, recover) {
    fun write(request: AttachmentWriteRequest): AttachmentWriteResult {
        // Rejected without any database access, so nothing is stored for unsanitized content.
        if (!request.alreadySanitized) return AttachmentWriteResult.RejectedUnredactedContent
        val id = UUID.randomUUID().toString()
        // Values follow the attachments column order. The creation time appended at insert fills
        // the eighth column, which retention later uses to find the oldest attachments.
        val row = request.run { arrayOf(id, sessionId, transactionId, contentType, bytes, originalLength, truncated) }
        // Built before the insert, so Success reports byteCount as the array size, for example
        // 2,048 for a 2 KiB body.
        val stored = request.run {
            StoredAttachment(id, sessionId, transactionId, contentType, bytes.size, originalLength, truncated)
        }
        return guarded(AttachmentWriteResult.Unavailable) { db ->
            db.execSQL("INSERT INTO attachments VALUES (?, ?, ?, ?, ?, ?, ?, ?)", row + System.currentTimeMillis())
            AttachmentWriteResult.Success(stored)
        }
    }

    fun read(id: String): ByteArray? = guarded(null) { db ->
        db.rows("SELECT bytes FROM attachments WHERE id = ?", id) { it.getBlob(0) }.firstOrNull()
    }

    /**
     * byteCount comes from length(bytes) of the stored blob, and truncated is read back from its
     * stored 0 or 1.
     */
    fun metadata(id: String): StoredAttachment? = guarded(null) { db ->
        db.rows(
            "SELECT id, session_id, transaction_id, content_type, length(bytes), original_length, truncated " +
                "FROM attachments WHERE id = ?",
            id,
        ) { c ->
            StoredAttachment(
                c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4), c.getInt(5), c.getInt(6) != 0,
            )
        }.firstOrNull()
    }
}
