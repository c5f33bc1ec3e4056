/*
 * Internal server-side types. This StartRequest always carries a TTL, and SessionCodeInfo pairs a
 * code with its full browser URL and expiry. LocalNetworkPermissionGate decides whether LAN
 * binding needs a runtime permission.
 */
package io.devconsole.server.api

internal enum class BindingMode { LOOPBACK, LAN }

internal data class StartRequest(val bindingMode: BindingMode, val portRange: IntRange, val sessionCodeTtlMs: Long)

internal data class SessionCodeInfo(val code: String, val browserUrl: String, val expiresAtEpochMs: Long)

/**
 * expiresAtEpochMs is copied from the session code that admitted the browser.
 */
internal data class BrowserPrincipal(
    val id: String,
    val browserLabel: String,
    val sourceIp: String,
    val expiresAtEpochMs: Long,
)

internal data class ServerMetadata(
    val appDisplayName: String,
    val appPackageName: String,
    val appVersionName: String,
    val buildVariant: String,
)

internal sealed class LocalNetworkPermissionDecision {
    object NotRequired : LocalNetworkPermissionDecision()
    data class PermissionRequired(val permission: String) : LocalNetworkPermissionDecision()
}

private const val LOCAL_NETWORK_PROTECTION_SDK = 37

internal object LocalNetworkPermissionGate {
    /** Android 17 enforces local network protection only for apps that target it. */
    fun evaluate(bindingMode: BindingMode, sdkInt: Int, targetSdkVersion: Int, currentlyGranted: Boolean) =
        if (bindingMode == BindingMode.LAN && !currentlyGranted &&
            sdkInt >= LOCAL_NETWORK_PROTECTION_SDK && targetSdkVersion >= LOCAL_NETWORK_PROTECTION_SDK
        ) {
            // All four conditions must hold: LAN mode, permission not granted, device SDK 37 or
            // above and target 37 or above. LAN on SDK 37 with target 36 gets NotRequired.
            LocalNetworkPermissionDecision.PermissionRequired("android.permission.ACCESS_LOCAL_NETWORK")
        } else {
            // LOOPBACK binding never needs the permission.
            LocalNetworkPermissionDecision.NotRequired
        }
}
