package io.devconsole.api

enum class BindingMode { LOOPBACK, LAN }

enum class CaptureCategory { PUSH, CRASHES }

enum class EventSeverity { INFO, WARNING, ERROR }

enum class ShakeIntensity { LIGHT, MEDIUM, FIRM }

data class RetentionPolicy(
    val maxSessions: Int = 20,
    val maxAgeMs: Long = 7 * 24 * 60 * 60 * 1_000L,
    val maxBytes: Long = 32L * 1024 * 1024,
)

/** A null sessionCodeTtlMs leaves the code valid for five minutes. */
data class BrowserConfig(
    val binding: BindingMode = BindingMode.LOOPBACK,
    val sessionCodeTtlMs: Long? = null,
)

data class StoragePolicy(
    val maxTimelineEvents: Int = 50_000,
    val retention: RetentionPolicy = RetentionPolicy(),
)

data class CrashPolicy(
    val anrWatchdogEnabled: Boolean = true,
    val anrTimeoutMs: Long = 5_000,
)

data class DevConsoleConfig(
    val browserConfig: BrowserConfig = BrowserConfig(),
    val storagePolicy: StoragePolicy = StoragePolicy(),
    val crashPolicy: CrashPolicy = CrashPolicy(),
    val enabledCategories: Set<CaptureCategory> = CaptureCategory.entries.toSet(),
)
