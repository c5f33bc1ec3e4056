/*
 * Atomically increments the injected counter on each call and returns the updated value.
 */
package io.devconsole

import java.util.concurrent.atomic.AtomicLong

internal class CrashCaptureIncrementId(
    private val counter: AtomicLong,
) : () -> Long {
    override fun invoke(): Long = counter.incrementAndGet()
}
