/*
 * Callable wrapper that returns the runtime's currentSessionId each time it is invoked.
 */
package io.devconsole

import io.devconsole.core.DevConsoleRuntime

internal class DevConsoleSessionIdAltRef(private val receiver: DevConsoleRuntime) {
    operator fun invoke(): String = receiver.currentSessionId()
}
