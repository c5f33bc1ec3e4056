/*
 * Suspends until the previous batch writer's flushAndStop call completes.
 */
package io.devconsole

import io.devconsole.core.EventBatchWriter

internal suspend fun reconfigureBatchWriterBody(previous: EventBatchWriter) {
    previous.flushAndStop()
}
