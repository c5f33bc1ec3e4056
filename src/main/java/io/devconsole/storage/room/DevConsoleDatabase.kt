/*
 * Defines the SQLite schema and the base class for the stores. The helper creates the sessions,
 * events and attachments tables at version 1. RoomStore runs each statement against the current
 * database; when SQLite throws, it hands the error to recover and returns a fallback, so callers
 * see false, null, an empty list or Unavailable.
 */
package io.devconsole.storage.room

import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Columns are listed in the order the stores bind their positional ? values, so reordering them
 * here must be matched in every INSERT. events has a composite key, so an id may repeat across
 * sessions but not within one.
 */
private val SCHEMA = listOf(
    "CREATE TABLE sessions (id TEXT PRIMARY KEY, status TEXT, started_at_epoch_ms INTEGER, started_at_elapsed_ns " +
        "INTEGER, package_name TEXT, version_name TEXT, version_code INTEGER, build_type TEXT, device_model TEXT, " +
        "android_sdk_int INTEGER, android_release TEXT)",
    "CREATE TABLE events (session_id TEXT, id INTEGER, domain TEXT, type TEXT, severity TEXT, title TEXT, " +
        "attributes_json TEXT, payload TEXT, timestamp_epoch_ms INTEGER, PRIMARY KEY (session_id, id))",
    "CREATE TABLE attachments (id TEXT PRIMARY KEY, session_id TEXT, transaction_id TEXT, content_type TEXT, " +
        "bytes BLOB, original_length INTEGER, truncated INTEGER, created_at_ms INTEGER)",
)

internal class DevConsoleDatabase(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
    // Runs the three CREATE statements in list order on first open.
    override fun onCreate(db: SQLiteDatabase) = SCHEMA.forEach(db::execSQL)

    // Nothing runs on upgrade; the tables are only created by onCreate.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}

/** Base of the stores: a statement that fails hands the database to recovery and answers the fallback. */
internal abstract class RoomStore(
    private val currentDatabase: () -> DevConsoleDatabase,
    private val recover: (Throwable) -> Unit,
) {
    /**
     * Only android.database.SQLException is caught, constraint failures included; other exceptions
     * reach the caller.
     */
    protected fun <T> guarded(fallback: T, block: (SQLiteDatabase) -> T): T =
        try {
            // currentDatabase() is called every time, so a database replaced after recovery is
            // used by the next statement.
            block(currentDatabase().writableDatabase)
        } catch (e: SQLException) {
            recover(e)
            fallback
        }

    /**
     * All rows are read into a list before the cursor is closed, and args are bound as strings.
     */
    protected fun <T> SQLiteDatabase.rows(sql: String, vararg args: String, map: (Cursor) -> T): List<T> =
        rawQuery(sql, args).use { cursor -> buildList { while (cursor.moveToNext()) add(map(cursor)) } }
}
