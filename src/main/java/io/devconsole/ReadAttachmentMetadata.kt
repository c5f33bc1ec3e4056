/*
 * Looks up attachment metadata by id from provider.roomAttachmentStore, returning null instead of
 * failing when no store exists.
 */
package io.devconsole

import io.devconsole.storage.api.StoredAttachment

internal class ReadAttachmentMetadata(
    private val provider: PlatformFacadeProvider,
) : suspend (String) -> StoredAttachment? {
    override suspend fun invoke(id: String): StoredAttachment? = provider.roomAttachmentStore?.metadata(id)
}
