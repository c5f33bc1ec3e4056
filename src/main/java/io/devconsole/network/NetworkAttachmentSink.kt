/*
 * Carries one network body to a sink. originalLength defaults to the byte count and truncated to
 * false, so an untruncated body needs neither set.
 */
package io.devconsole.network

class NetworkAttachmentPayload(
    val transactionId: String,
    val contentType: String?,
    val bytes: ByteArray,
    val originalLength: Int = bytes.size,
    val truncated: Boolean = false,
    val sessionId: String? = null,
)

fun interface NetworkAttachmentSink {
    fun write(payload: NetworkAttachmentPayload): String?
}
