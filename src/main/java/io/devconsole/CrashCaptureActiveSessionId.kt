/*
 * Supplies provider.activeSessionId as a String function, read again on every invocation.
 */
package io.devconsole

internal class CrashCaptureActiveSessionId(
    private val provider: PlatformFacadeProvider,
) : () -> String {
    override fun invoke(): String = provider.activeSessionId()
}
