package io.devconsole

import io.devconsole.api.BindingMode as ApiBindingMode
import io.devconsole.api.CaptureCategory
import io.devconsole.api.StartRequest
import io.devconsole.api.StartResult
import io.devconsole.server.api.BindingMode as CoreBindingMode
import io.devconsole.server.api.StartRequest as ServerRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Owns `startLocked`: establishes the durable session, enforces LAN binding
 * permission, warms timeline history off the caller's thread, then starts the
 * local server on the IO dispatcher.
 */
internal class StartLockedBody(
    private val provider: PlatformFacadeProvider,
    private val request: StartRequest,
) {
    suspend fun run(): StartResult {
        provider.disableSessionFirstRetention()
        // Bootstrap the durable session off the caller's thread before anything else starts.
        val sessionReady = withContext(Dispatchers.IO) {
            provider.bootstrapDurableSession(
                provider.application,
                provider.activeSessionId(),
            )
        }
        // Checked before the LAN permission test, so a missing session is reported even for a LAN
        // request that would also be refused.
        if (!sessionReady) {
            // Without a durable session, stop the writer and report the start as failed.
            provider.batchWriter?.stop()
            val message = "Durable app-run session is unavailable"
            provider.runtime.serverFailed(message)
            return StartResult.Failed(message)
        }
        // A non-null result means the LAN request was refused; it is returned as-is and nothing
        // below runs, so history, watchdog and server stay unstarted.
        rejectUnpermittedLan(provider.application, provider.runtime, request)
            ?.let { return it }

        withContext(Dispatchers.IO) {
            // Any failure reading or hydrating history is swallowed here, so start continues with
            // whatever timeline is already cached.
            runCatching {
                // Read persisted history off the caller's thread; failures are only logged.
                val persisted = provider.roomEventStore?.recentEvents(
                    provider.activeConfig?.storagePolicy?.maxTimelineEvents ?: 50_000,
                )
                    .orEmpty()
                    // Keep only events that belong to the active session.
                    .filter { event -> event.sessionId == provider.activeSessionId() }
                provider.cachedTimeline.replaceHydratedForSession(provider.activeSessionId(), persisted)
            }.onFailure { e ->
                logcatInfo("DevConsole", "Timeline history is unavailable: ${e.javaClass.simpleName}")
            }
        }

        val crash = provider.activeConfig?.crashPolicy
        // The watchdog starts only when the crash policy enables it and crash capture is on; a
        // null config leaves it off.
        if (crash?.anrWatchdogEnabled == true &&
            provider.categoryEnabled(CaptureCategory.CRASHES)
        ) {
            provider.anrWatchdog.start()
        }

        // The engine is read under the provider lock, but start itself runs outside it on the IO
        // dispatcher.
        val engine = synchronized(provider) { provider.serverEngine }
        // Defaults to five minutes: 5 * 60 * 1_000 = 300_000 ms.
        val sessionCodeTtlMs = provider.activeConfig?.browserConfig
            ?.sessionCodeTtlMs
            ?: 5 * 60 * 1_000L
        val coreRequest = ServerRequest(
            bindingMode = when (request.bindingMode) {
                ApiBindingMode.LOOPBACK -> CoreBindingMode.LOOPBACK
                ApiBindingMode.LAN -> CoreBindingMode.LAN
            },
            portRange = request.portRange,
            sessionCodeTtlMs = sessionCodeTtlMs,
        )
        val result = withContext(Dispatchers.IO) { engine.start(coreRequest) }
        // Engine results are translated into the public result type.
        return provider.mapStartResult(result)
    }
}
