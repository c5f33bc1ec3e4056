/*
 * Reads attachment bytes by id, yielding null whenever provider.roomAttachmentStore is null.
 */
package io.devconsole

internal class ReadAttachment(
    private val provider: PlatformFacadeProvider,
) : suspend (String) -> ByteArray? {
    override suspend fun invoke(id: String): ByteArray? = provider.roomAttachmentStore?.read(id)
}
