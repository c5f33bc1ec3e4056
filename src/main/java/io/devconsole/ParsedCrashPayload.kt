package io.devconsole

import io.devconsole.ui.compose.InspectorBreadcrumbUi

// region Internal Models

internal data class ParsedCrashPayload(
    val stackTrace: String,
    val breadcrumbs: List<InspectorBreadcrumbUi>,
)

// endregion
