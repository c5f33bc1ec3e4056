/*
 * Plain storage models shared by the Room stores. Sessions, events and attachments have string or
 * long ids and are linked by sessionId. AttachmentWriteRequest carries the bytes to store plus a
 * sanitized flag that the attachment store checks before writing.
 */
package io.devconsole.storage.api

/**
 * maxSessions counts the kept session too; maxSessionBytes limits only that session's attachment
 * bytes during retention.
 */
internal data class SessionRetentionPolicy(val maxSessions: Int, val maxAgeMs: Long, val maxSessionBytes: Long)

/**
 * sessions() maps stored names back with valueOf, so the text in the status column must match an
 * entry.
 */
internal enum class StoredSessionStatus { ACTIVE }

/**
 * recordCount and estimatedBytes default to 0 for inserts; sessions() fills them from the events
 * and attachments tables.
 */
internal data class StoredSession(
    val id: String,
    val status: StoredSessionStatus,
    val startedAtEpochMs: Long,
    val startedAtElapsedNs: Long,
    val packageName: String?,
    val versionName: String?,
    val versionCode: Long,
    val buildType: String,
    val deviceModel: String,
    val androidSdkInt: Int,
    val androidRelease: String,
    val recordCount: Int = 0,
    val estimatedBytes: Long = 0,
)

/**
 * severity holds the enum name as text, and payload may be null.
 */
internal data class StoredEvent(
    val id: Long,
    val sessionId: String,
    val domain: String,
    val type: String,
    val severity: String,
    val title: String,
    val attributesJson: String,
    val payload: String?,
    val timestampEpochMs: Long,
)

/**
 * byteCount is the stored size; originalLength may be larger when truncated is true.
 */
internal data class StoredAttachment(
    val id: String,
    val sessionId: String,
    val transactionId: String,
    val contentType: String?,
    val byteCount: Int,
    val originalLength: Int,
    val truncated: Boolean,
)

internal data class AttachmentWriteRequest(
    val sessionId: String,
    val transactionId: String,
    val contentType: String?,
    val bytes: ByteArray,
    val alreadySanitized: Boolean,
    val originalLength: Int = bytes.size,
    val truncated: Boolean = false,
) {
    /**
     * Keeps the bytes and all other fields, replacing only the source length and the truncation
     * flag.
     */
    fun withSourceMetadata(originalLength: Int, truncated: Boolean) =
        copy(originalLength = originalLength, truncated = truncated)
}

internal sealed class AttachmentWriteResult {
    data class Success(val attachment: StoredAttachment) : AttachmentWriteResult()
    object RejectedUnredactedContent : AttachmentWriteResult()
    object Unavailable : AttachmentWriteResult()
}
