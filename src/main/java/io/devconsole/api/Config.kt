/*
 * Public configuration and result types. DevConsoleConfig groups browser, storage and crash
 * settings with the set of enabled capture categories, which by default holds every
 * CaptureCategory. StartResult, StopReason and ScreenshotResult are closed hierarchies, so a when
 * over them can be exhaustive.
 */
package io.devconsole.api

enum class BindingMode { LOOPBACK, LAN }

enum class CaptureCategory { PUSH, CRASHES }

enum class EventSeverity { INFO, WARNING, ERROR }

enum class ShakeIntensity { LIGHT, MEDIUM, FIRM }

/**
 * Defaults: 20 sessions, 7 days (604,800,000 ms) and 32 MiB (33,554,432 bytes).
 */
data class RetentionPolicy(
    val maxSessions: Int = 20,
    val maxAgeMs: Long = 7 * 24 * 60 * 60 * 1_000L,
    val maxBytes: Long = 32L * 1024 * 1024,
)

/** A null sessionCodeTtlMs leaves the code valid for five minutes. */
data class BrowserConfig(val binding: BindingMode = BindingMode.LOOPBACK, val sessionCodeTtlMs: Long? = null)

data class StoragePolicy(val maxTimelineEvents: Int = 50_000, val retention: RetentionPolicy = RetentionPolicy())

data class CrashPolicy(val anrWatchdogEnabled: Boolean = true, val anrTimeoutMs: Long = 5_000)

data class DevConsoleConfig(
    val browserConfig: BrowserConfig = BrowserConfig(),
    val storagePolicy: StoragePolicy = StoragePolicy(),
    val crashPolicy: CrashPolicy = CrashPolicy(),
    val enabledCategories: Set<CaptureCategory> = CaptureCategory.entries.toSet(),
)

/**
 * Unlike the server-side StartRequest, this one has no default port range and no session-code TTL.
 */
data class StartRequest(val bindingMode: BindingMode = BindingMode.LOOPBACK, val portRange: IntRange)

data class BrowserEndpoint(val host: String, val port: Int, val bindingMode: BindingMode)

sealed class StartResult {
    data class Started(val endpoint: BrowserEndpoint, val browserUrl: String) : StartResult()
    data class PermissionRequired(val permission: String) : StartResult()
    data class Failed(val message: String) : StartResult()
}

sealed class StopReason {
    object UserRequested : StopReason()
    object ApplicationTerminated : StopReason()
    data class Failure(val message: String) : StopReason()
}

sealed class ScreenshotResult {
    /**
     * Captured is a plain class, so two results with equal bytes are not equal under ==, unlike
     * the data class Unavailable.
     */
    class Captured(val png: ByteArray, val width: Int, val height: Int) : ScreenshotResult()
    data class Unavailable(val reason: String) : ScreenshotResult()
}
