/*
 * Supplies provider.currentOrFallbackSessionId as a no-argument String function, evaluated on each
 * call.
 */
package io.devconsole

internal class CreateServerEngineFallbackSessionId(
    private val provider: PlatformFacadeProvider,
) : () -> String {
    override fun invoke(): String = provider.currentOrFallbackSessionId()
}
