/*
 * Callable wrapper forwarding each invocation to the provider's republishKeepAliveNotification.
 */
package io.devconsole

internal class RepublishKeepAliveRef(private val receiver: PlatformFacadeProvider) {
    operator fun invoke() = receiver.republishKeepAliveNotification()
}
