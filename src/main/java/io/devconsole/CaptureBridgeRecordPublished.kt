/*
 * Exposes runtime.recordPublishedEvent as a no-argument callback; each invocation forwards exactly
 * one call.
 */
package io.devconsole

import io.devconsole.core.DevConsoleRuntime

internal class CaptureBridgeRecordPublished(
    private val runtime: DevConsoleRuntime,
) : () -> Unit {
    override fun invoke() {
        runtime.recordPublishedEvent()
    }
}
