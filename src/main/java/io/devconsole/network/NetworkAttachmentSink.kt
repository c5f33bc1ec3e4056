package io.devconsole.network

class NetworkAttachmentPayload(
    val transactionId: String,
    val contentType: String?,
    val bytes: ByteArray,
    val originalLength: Int = bytes.size,
    val truncated: Boolean = false,
    val sessionId: String? = null,
)

/** Answers the stored attachment's id, or null when the body was not kept. */
fun interface NetworkAttachmentSink {
    fun write(payload: NetworkAttachmentPayload): String?
}
