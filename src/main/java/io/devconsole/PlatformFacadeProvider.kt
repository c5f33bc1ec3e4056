package io.devconsole

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import io.devconsole.api.BindingMode
import io.devconsole.api.BrowserEndpoint
import io.devconsole.api.DevConsoleConfig
import io.devconsole.api.RetentionPolicy
import io.devconsole.api.StartRequest
import io.devconsole.api.StartResult
import io.devconsole.api.StopReason
import io.devconsole.core.DevConsoleRuntime
import io.devconsole.core.SdkHealth
import io.devconsole.server.api.BrowserPrincipal
import io.devconsole.server.api.LocalNetworkPermissionDecision
import io.devconsole.server.api.LocalNetworkPermissionGate
import io.devconsole.server.api.ServerMetadata
import io.devconsole.server.api.SessionCodeInfo
import io.devconsole.storage.api.SessionRetentionPolicy
import io.devconsole.storage.api.StoredSession
import io.devconsole.storage.api.StoredSessionStatus
import io.devconsole.ui.compose.InspectorBrowserPrincipalUi
import io.devconsole.ui.compose.InspectorBrowserUi
import io.devconsole.ui.compose.InspectorHealthUi
import io.devconsole.ui.compose.InspectorRetentionUi
import io.devconsole.ui.compose.InspectorSessionUi
import java.security.SecureRandom

private const val CURSOR_SECRET_BYTES: Int = 16

internal fun String.withoutCredentials(): String =
    substringBefore('#').substringBefore('?')

internal fun StopReason.markerLabel(): String = when (this) {
    StopReason.UserRequested -> "USER_REQUESTED"
    StopReason.ApplicationTerminated -> "APPLICATION_TERMINATED"
    is StopReason.Failure -> "FAILURE"
}

internal fun SdkHealth.toInspectorHealthUi(): InspectorHealthUi = InspectorHealthUi(
    state = state::class.java.simpleName,
    initializationCount = initializationCount,
    publishedEventCount = publishedEventCount,
    droppedEventCount = droppedEventCount,
)

/**
 * Newest first, by startedAtMs. A missing applicationId is shown as "app" in the label, for
 * example "active • app".
 */
internal fun List<StoredSession>.toInspectorSessions(): List<InspectorSessionUi> =
    sortedByDescending { session -> session.startedAtMs }
        .map { session ->
            InspectorSessionUi(
                id = session.id,
                startedAtMs = session.startedAtMs,
                label = "${session.status.name.lowercase()} • ${session.applicationId ?: "app"}",
                status = session.status.name,
                recordCount = session.recordCount,
                byteCount = session.estimatedBytes,
            )
        }

internal fun RetentionPolicy.toSessionRetentionPolicy(): SessionRetentionPolicy = SessionRetentionPolicy(
    maxSessions = maxSessions,
    maxAgeMs = maxAgeMs,
    maxSessionBytes = maxBytes,
)

internal fun Application.storedSession(id: String): StoredSession {
    val info = packageManager.getPackageInfo(packageName, 0)
    // longVersionCode exists only from API 28 (P). Older devices fall back to the int versionCode.
    val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        info.versionCode.toLong()
    }
    // The session is stamped with both wall-clock and monotonic time. Later durations can use the
    // nanoTime value, which is unaffected by clock changes.
    return StoredSession(
        id = id,
        status = StoredSessionStatus.ACTIVE,
        startedAtEpochMs = System.currentTimeMillis(),
        startedAtElapsedNs = System.nanoTime(),
        packageName = packageName,
        versionName = info.versionName,
        versionCode = version,
        buildType = if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "debug" else "release",
        deviceModel = Build.MODEL,
        androidSdkInt = Build.VERSION.SDK_INT,
        androidRelease = Build.VERSION.RELEASE,
    )
}

internal fun DevConsoleConfig.toInspectorBrowserUi(
    endpoint: BrowserEndpoint?,
    principals: List<BrowserPrincipal>,
    sessionCode: SessionCodeInfo?,
    sessionCodeRemainingTtlMs: Long?,
    bindAddressChanged: Boolean,
): InspectorBrowserUi = InspectorBrowserUi(
    endpointText = endpoint?.let { "${it.host}:${it.port}" },
    bindingModeLabel = endpoint?.bindingMode?.name ?: browserConfig.binding.name,
    principals = principals.map { principal -> principal.toInspectorPrincipalUi() },
    sessionCodeUrl = sessionCode?.browserUrl,
    sessionCodeText = sessionCode?.code,
    sessionCodeExpiresAtEpochMs = sessionCode?.expiresAtEpochMs,
    sessionCodeRemainingTtlMs = sessionCodeRemainingTtlMs,
    bindAddressChanged = bindAddressChanged,
)

private fun BrowserPrincipal.toInspectorPrincipalUi(): InspectorBrowserPrincipalUi = InspectorBrowserPrincipalUi(
    id = id,
    label = browserLabel,
    sourceIp = sourceIp,
    expiresAtEpochMs = expiresAtEpochMs,
)

internal fun RetentionPolicy.toInspectorRetentionUi(): InspectorRetentionUi = InspectorRetentionUi(
    maxSessions = maxSessions,
    maxAgeMs = maxAgeMs,
    maxBytes = maxBytes,
)

/**
 * A new SecureRandom fills 16 bytes on every call, so each call returns an independent secret.
 */
internal fun randomCursorSecret(): ByteArray = ByteArray(CURSOR_SECRET_BYTES).also(SecureRandom()::nextBytes)

internal fun rejectUnpermittedLan(
    application: Application,
    runtime: DevConsoleRuntime,
    request: StartRequest,
): StartResult? {
    // Only a LAN binding can be blocked; the gate decides whether the local
    // network permission is required for the current platform and grant state.
    if (request.bindingMode != BindingMode.LAN) return null
    // The permission is named by string rather than through a platform constant, so this line
    // compiles against SDKs that lack that constant.
    val granted = application.checkSelfPermission(
        "android.permission.ACCESS_LOCAL_NETWORK",
    ) == PackageManager.PERMISSION_GRANTED
    val decision = LocalNetworkPermissionGate.evaluate(
        bindingMode = io.devconsole.server.api.BindingMode.LAN,
        sdkInt = Build.VERSION.SDK_INT,
        targetSdkVersion = application.applicationInfo.targetSdkVersion,
        currentlyGranted = granted,
    ) as? LocalNetworkPermissionDecision.PermissionRequired ?: return null
    // The runtime is told before the result is returned, so its state shows the blocked start even
    // though no server was launched.
    runtime.serverRequiresPermission()
    return StartResult.PermissionRequired(decision.permission)
}

internal fun Application.serverMetadata(): ServerMetadata {
    val info = packageManager.getPackageInfo(packageName, 0)
    return ServerMetadata(
        applicationName = applicationInfo.loadLabel(packageManager).toString(),
        packageName = packageName,
        versionName = info.versionName ?: "unknown",
        buildType = if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "debug" else "release",
    )
}

internal fun Application.isDebuggable(): Boolean = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

fun logcatInfo(tag: String, message: String) {
    // Outside an Android runtime, for example in plain JVM unit tests, Log.i can throw. The
    // message then goes to stdout with the tag as a prefix.
    runCatching { Log.i(tag, message) }.onFailure { println("[$tag] $message") }
}
