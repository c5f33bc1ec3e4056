/*
 * One mock rule's result for a URL, and a single-method sink that a lambda can implement.
 */
package io.devconsole.mocks

data class MockOutcome(val ruleName: String, val url: String, val applied: Boolean)

fun interface MockOutcomeSink {
    fun record(outcome: MockOutcome)
}
