package io.devconsole.storage.room

import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

private val SCHEMA = listOf(
    "CREATE TABLE sessions (id TEXT PRIMARY KEY NOT NULL, status TEXT NOT NULL, " +
        "started_at_epoch_ms INTEGER NOT NULL, started_at_elapsed_ns INTEGER NOT NULL, package_name TEXT, " +
        "version_name TEXT, version_code INTEGER NOT NULL, build_type TEXT NOT NULL, device_model TEXT NOT NULL, " +
        "android_sdk_int INTEGER NOT NULL, android_release TEXT NOT NULL)",
    "CREATE TABLE events (session_id TEXT NOT NULL, id INTEGER NOT NULL, domain TEXT NOT NULL, " +
        "type TEXT NOT NULL, severity TEXT NOT NULL, title TEXT NOT NULL, attributes_json TEXT NOT NULL, " +
        "payload TEXT, timestamp_epoch_ms INTEGER NOT NULL, PRIMARY KEY (session_id, id))",
    "CREATE TABLE attachments (id TEXT PRIMARY KEY NOT NULL, session_id TEXT NOT NULL, " +
        "transaction_id TEXT NOT NULL, content_type TEXT, bytes BLOB NOT NULL, original_length INTEGER NOT NULL, " +
        "truncated INTEGER NOT NULL, created_at_ms INTEGER NOT NULL)",
)

internal class DevConsoleDatabase(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) = SCHEMA.forEach(db::execSQL)

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}

/** Base of the stores: a statement that fails hands the database to recovery and answers the fallback. */
internal abstract class RoomStore(
    private val currentDatabase: () -> DevConsoleDatabase,
    private val recover: (Throwable) -> Unit,
) {
    protected fun <T> guarded(fallback: T, block: (SQLiteDatabase) -> T): T =
        try {
            block(currentDatabase().writableDatabase)
        } catch (e: SQLException) {
            recover(e)
            fallback
        }

    protected fun <T> SQLiteDatabase.rows(sql: String, vararg args: String, map: (Cursor) -> T): List<T> =
        rawQuery(sql, args).use { cursor -> buildList { while (cursor.moveToNext()) add(map(cursor)) } }
}
