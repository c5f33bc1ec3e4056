/*
 * Lists stored sessions from provider.sessionStore, falling back to an empty list when no store is
 * present.
 */
package io.devconsole

import io.devconsole.storage.api.StoredSession

internal class ReadSessions(
    private val provider: PlatformFacadeProvider,
) : suspend () -> List<StoredSession> {
    override suspend fun invoke(): List<StoredSession> = provider.sessionStore?.sessions() ?: emptyList()
}
