/*
 * Adapts the provider to MockOutcomeSink, forwarding each recorded outcome to its
 * recordMockOutcome.
 */
package io.devconsole

import io.devconsole.mocks.MockOutcome
import io.devconsole.mocks.MockOutcomeSink

internal class MockOutcomeRecorder(
    private val owner: PlatformFacadeProvider
) : MockOutcomeSink {
    override fun record(outcome: MockOutcome) = owner.recordMockOutcome(outcome)

    // Sinks wrapping the same provider compare equal.
    override fun equals(other: Any?): Boolean = other is MockOutcomeRecorder && other.owner == owner

    /**
     * Hashes by the provider alone, so it stays consistent with equals.
     */
    override fun hashCode(): Int = owner.hashCode()
}
