/*
 * Adapts the provider to NetworkAttachmentSink, handing each payload to persistNetworkAttachment
 * and returning its nullable string result unchanged.
 */
package io.devconsole

import io.devconsole.network.NetworkAttachmentPayload
import io.devconsole.network.NetworkAttachmentSink

internal class NetworkAttachmentWriter(
    private val owner: PlatformFacadeProvider
) : NetworkAttachmentSink {
    override fun write(payload: NetworkAttachmentPayload): String? = owner.persistNetworkAttachment(payload)

    // Sinks wrapping the same provider compare equal.
    override fun equals(other: Any?): Boolean = other is NetworkAttachmentWriter && other.owner == owner

    /**
     * Hash comes from the provider alone, matching equals so two writers over one provider share a
     * hash.
     */
    override fun hashCode(): Int = owner.hashCode()
}
