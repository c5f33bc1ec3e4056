package io.devconsole.storage.room

import io.devconsole.storage.api.AttachmentWriteRequest
import io.devconsole.storage.api.AttachmentWriteResult
import io.devconsole.storage.api.StoredAttachment
import java.util.UUID

internal class RoomAttachmentStore(
    currentDatabase: () -> DevConsoleDatabase,
    recover: (Throwable) -> Unit,
) : RoomStore(currentDatabase, recover) {
    /** Only bodies that the caller has already sanitized are stored. */
    fun write(request: AttachmentWriteRequest): AttachmentWriteResult {
        if (!request.alreadySanitized) return AttachmentWriteResult.RejectedUnredactedContent
        val attachment = request.run {
            StoredAttachment(UUID.randomUUID().toString(), sessionId, transactionId, contentType, bytes.size, originalLength, truncated)
        }
        return guarded<AttachmentWriteResult>(AttachmentWriteResult.Unavailable) { db ->
            db.execSQL(
                "INSERT INTO attachments VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf(
                    attachment.id, attachment.sessionId, attachment.transactionId, attachment.contentType, request.bytes,
                    attachment.originalLength, if (attachment.truncated) 1 else 0, System.currentTimeMillis(),
                ),
            )
            AttachmentWriteResult.Success(attachment)
        }
    }

    fun read(id: String): ByteArray? = guarded(null) { db ->
        db.rows("SELECT bytes FROM attachments WHERE id = ?", id) { it.getBlob(0) }.firstOrNull()
    }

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
