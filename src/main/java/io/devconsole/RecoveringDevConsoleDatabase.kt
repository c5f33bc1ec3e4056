package io.devconsole

import android.content.Context
import io.devconsole.storage.room.DevConsoleDatabase

/** Opens the database once; after a failure it deletes the file, so the next [current] starts empty. */
internal class RecoveringDevConsoleDatabase(
    private val context: Context,
    private val onRecovered: () -> Unit,
    private val name: String = "devconsole.db",
) {
    private var database: DevConsoleDatabase? = null

    /**
     * Opens lazily. After recover has cleared it, the next call creates a fresh, empty database.
     */
    @Synchronized fun current(): DevConsoleDatabase = database ?: DevConsoleDatabase(context, name).also { database = it }

    fun recover(throwable: Throwable) {
        logcatInfo("DevConsole", "Storage is reset after ${throwable.javaClass.simpleName}")
        synchronized(this) {
            database?.close()
            database = null
            // Deletes the file while holding the lock, so current() cannot reopen the old file in
            // between.
            context.deleteDatabase(name)
        }
        // Runs once the old file is gone.
        onRecovered()
    }
}
