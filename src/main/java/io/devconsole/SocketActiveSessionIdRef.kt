/*
 * Callable wrapper returning the provider's activeSessionId whenever it is invoked.
 */
package io.devconsole

internal class SocketActiveSessionIdRef(private val receiver: PlatformFacadeProvider) {
    operator fun invoke(): String = receiver.activeSessionId()
}
