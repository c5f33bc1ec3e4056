/*
 * Callable wrapper that suspends while the provider captures and returns a screenshot.
 */
package io.devconsole

import io.devconsole.api.ScreenshotResult

internal class CaptureScreenshotRef(private val receiver: PlatformFacadeProvider) {
    suspend operator fun invoke(): ScreenshotResult = receiver.captureScreenshot()
}
