/*
 * Passes every Throwable straight to database.recover, adding no filtering or handling here.
 */
package io.devconsole

internal class TimelineRecover2(
    private val database: RecoveringDevConsoleDatabase,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        database.recover(throwable)
    }
}
