/*
 * Calls database.current() on every invocation instead of capturing one DevConsoleDatabase at
 * construction time.
 */
package io.devconsole

import io.devconsole.storage.room.DevConsoleDatabase

internal class TimelineCurrentDatabase1(
    private val database: RecoveringDevConsoleDatabase,
) : () -> DevConsoleDatabase {
    override fun invoke(): DevConsoleDatabase = database.current()
}
