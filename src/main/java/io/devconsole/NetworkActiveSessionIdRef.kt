/*
 * Callable wrapper returning the provider's activeSessionId each time it is invoked.
 */
package io.devconsole

internal class NetworkActiveSessionIdRef(private val receiver: PlatformFacadeProvider) {
    operator fun invoke(): String = receiver.activeSessionId()
}
