/*
 * Callable wrapper passing a session id to the authority's revokeIfPresent and returning its
 * Boolean.
 */
package io.devconsole

import io.devconsole.server.api.SessionAuthority

internal class RevokeIfPresentRef(private val receiver: SessionAuthority) {
    operator fun invoke(sessionId: String): Boolean = receiver.revokeIfPresent(sessionId)
}
