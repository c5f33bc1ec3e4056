/*
 * Exposes provider.currentSessionSnapshot as a suspend function, so callers must invoke it from a
 * coroutine.
 */
package io.devconsole

import io.devconsole.storage.api.StoredSession

internal class CurrentSessionSnapshot(
    private val provider: PlatformFacadeProvider,
) : suspend () -> StoredSession {
    override suspend fun invoke(): StoredSession = provider.currentSessionSnapshot()
}
