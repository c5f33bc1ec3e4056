/*
 * Exposes capture.recordAnr as a two-string callback, forwarding message and thread state
 * unchanged.
 */
package io.devconsole

internal class AnrWatchdogRecordAnr(
    private val capture: CrashCapture,
) : (String, String) -> Unit {
    override fun invoke(message: String, threadState: String) {
        capture.recordAnr(message, threadState)
    }
}
