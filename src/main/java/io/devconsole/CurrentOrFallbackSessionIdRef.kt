/*
 * Callable wrapper forwarding each invocation to the provider's currentOrFallbackSessionId and
 * returning its string.
 */
package io.devconsole

internal class CurrentOrFallbackSessionIdRef(private val receiver: PlatformFacadeProvider) {
    operator fun invoke(): String = receiver.currentOrFallbackSessionId()
}
