/*
 * Callable wrapper returning the provider's keepAlivePromptNeeded flag on every invocation.
 */
package io.devconsole

internal class KeepAlivePromptRef(private val receiver: PlatformFacadeProvider) {
    operator fun invoke(): Boolean = receiver.keepAlivePromptNeeded()
}
