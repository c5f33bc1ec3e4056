/*
 * Callable wrapper reading the runtime's currentSessionId on each invocation.
 */
package io.devconsole

import io.devconsole.core.DevConsoleRuntime

internal class ServerEngineSessionIdRef(private val receiver: DevConsoleRuntime) {
    operator fun invoke(): String = receiver.currentSessionId()
}
