/*
 * Writes a network payload to the Room attachment store and returns the stored attachment id, or
 * null when the store rejects the content as unredacted or is unavailable.
 */
package io.devconsole

import io.devconsole.network.NetworkAttachmentPayload
import io.devconsole.storage.api.AttachmentWriteRequest
import io.devconsole.storage.api.AttachmentWriteResult
import io.devconsole.storage.room.RoomAttachmentStore

import kotlinx.coroutines.launch

internal suspend fun persistNetworkAttachmentBody(
    owner: PlatformFacadeProvider,
    store: RoomAttachmentStore,
    payload: NetworkAttachmentPayload
): String? {
    // A payload without its own session id is filed under the provider's active session.
    val resolvedSessionId = payload.sessionId ?: owner.activeSessionId()
    return when (val result = store.write(
        AttachmentWriteRequest(
            sessionId = resolvedSessionId,
            transactionId = payload.transactionId,
            contentType = payload.contentType,
            bytes = payload.bytes,
            alreadySanitized = true
        ).withSourceMetadata(payload.originalLength, payload.truncated)
    )) {
        is AttachmentWriteResult.Success -> {
            // Retention and the session list refresh run in the lifecycle scope, so the id returns
            // without waiting for them.
            owner.lifecycleScope.launch {
                owner.sessionStore?.enforceRetention(result.attachment.sessionId)
                // Becomes an empty list when the provider has no session store.
                owner.storedSessions = owner.sessionStore?.sessions() ?: emptyList()
            }
            result.attachment.id
        }
        AttachmentWriteResult.RejectedUnredactedContent,
        AttachmentWriteResult.Unavailable -> null
    }
}
