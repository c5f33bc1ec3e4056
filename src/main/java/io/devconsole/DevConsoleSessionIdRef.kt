/*
 * Invoking this object reads the runtime's currentSessionId afresh on every call.
 */
package io.devconsole

import io.devconsole.core.DevConsoleRuntime

internal class DevConsoleSessionIdRef(private val receiver: DevConsoleRuntime) {
    operator fun invoke(): String = receiver.currentSessionId()
}
