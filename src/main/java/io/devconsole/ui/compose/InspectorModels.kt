/*
 * Display models for the inspector UI, holding text and numbers ready to render. Their fields
 * parallel BrowserPrincipal, SdkHealth, RetentionPolicy and StoredSession, with state and status
 * held as strings.
 */
package io.devconsole.ui.compose

internal data class InspectorBreadcrumbUi(val timestampEpochMs: Long, val message: String)

internal data class InspectorBrowserPrincipalUi(
    val id: String,
    val label: String,
    val sourceIp: String,
    val expiresAtEpochMs: Long,
)

/**
 * endpointText and the session-code fields are nullable, so each can be absent on its own.
 */
internal data class InspectorBrowserUi(
    val endpointText: String?,
    val bindingModeLabel: String,
    val principals: List<InspectorBrowserPrincipalUi>,
    val sessionCodeUrl: String?,
    val sessionCodeText: String?,
    val sessionCodeExpiresAtEpochMs: Long?,
    val sessionCodeRemainingTtlMs: Long?,
    val bindAddressChanged: Boolean,
)

internal data class InspectorHealthUi(
    val state: String,
    val initializationCount: Int,
    val publishedEventCount: Long,
    val droppedEventCount: Long,
)

internal data class InspectorRetentionUi(val maxSessions: Int, val maxAgeMs: Long, val maxBytes: Long)

internal data class InspectorSessionUi(
    val id: String,
    val startedAtMs: Long,
    val label: String,
    val status: String,
    val recordCount: Int,
    val byteCount: Long,
)
