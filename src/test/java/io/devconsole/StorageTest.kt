/*
 * Robolectric tests cover the provider's storage: attachment writes through the network sink,
 * session retention that also drops its rows, recovery after a statement fails, and loading
 * persisted events at start. They reach the Room-backed session, attachment and event stores
 * exposed on the provider, and the on-disk devconsole.db. The settled and waitFor helpers let
 * background coroutines finish before a test touches the stores or asserts on them.
 */
package io.devconsole

import android.database.sqlite.SQLiteDatabase
import io.devconsole.mocks.MockOutcome
import io.devconsole.network.NetworkAttachmentPayload
import io.devconsole.storage.api.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 24 × 60 × 60 × 1000 milliseconds, one day.
 */
private const val DAY_MS = 86_400_000L

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * Five bytes are passed along with 9 and truncated = true; all three appear in the stored
     * metadata checked below.
     */
    private val body = NetworkAttachmentPayload("tx", "text/plain", "hello".toByteArray(), 9, truncated = true)

    @Test
    fun networkBodyIsStoredInTheActiveSession() = runBlocking {
        val provider = configured()
        // The sink returns an id or null; the assertion fails the test on null.
        val id = provider.networkAttachmentSink.write(body)!!
        assertArrayEquals(body.bytes, ReadAttachment(provider)(id))
        val stored = ReadAttachmentMetadata(provider)(id)!!
        // The attachment is filed under the active session id even though start has not yet been
        // called.
        assertEquals(StoredAttachment(id, provider.activeSessionId(), "tx", "text/plain", 5, 9, true), stored)
        provider.startOn()
        // After start there is one session, and its recordCount of 1 counts the attachment written
        // earlier.
        assertEquals(1, ReadSessions(provider)().single().recordCount)
    }

    @Test
    fun retentionKeepsTheSessionAndDropsOldOnesWithTheirRows() {
        // Background work is allowed to settle before the stores are used directly.
        val provider = configured().apply { settled() }
        val sessions = provider.sessionStore!!.apply { policy = SessionRetentionPolicy(3, DAY_MS, 10) }
        val attachments = provider.roomAttachmentStore!!
        val now = System.currentTimeMillis()
        // The sessions start at now, 1 ms earlier and two days earlier, so only "old" is older
        // than DAY_MS.
        listOf("kept" to now, "recent" to now - 1, "old" to now - 2 * DAY_MS).forEach { (id, at) ->
            sessions.insert(app.storedSession(id).copy(startedAtEpochMs = at))
        }
        // Writes are marked sanitized unless stated otherwise.
        fun write(session: String, size: Int, sanitized: Boolean = true) =
            attachments.write(AttachmentWriteRequest(session, "tx", null, ByteArray(size), sanitized))
        val ids = listOf(write("old", 1), write("kept", 6), write("kept", 6))
            .map { (it as AttachmentWriteResult.Success).attachment.id }
        sessions.enforceRetention("kept")
        assertEquals(listOf("kept", "recent"), sessions.sessions().map { it.id })
        // The 1-byte attachment goes with "old"; of the two 6-byte ones in "kept", only the later
        // one survives.
        assertEquals(listOf(false, false, true), ids.map { attachments.read(it) != null })
        sessions.policy = SessionRetentionPolicy(1, DAY_MS, 10)
        sessions.enforceRetention("kept")
        // With the first policy value lowered from 3 to 1, "recent" is dropped as well.
        assertEquals(listOf("kept"), sessions.sessions().map { it.id })
        // An unsanitized write is rejected even at 1 byte.
        assertEquals(AttachmentWriteResult.RejectedUnredactedContent, write("kept", 1, sanitized = false))
    }

    @Test
    fun failingStatementResetsStorage() = runBlocking {
        val provider = configured()
        val first = provider.networkAttachmentSink.write(body)!!
        assertTrue(provider.settled())
        // The table is dropped through a raw connection so that the provider's next statement
        // fails.
        SQLiteDatabase.openDatabase(app.getDatabasePath("devconsole.db").path, null, 0)
            .use { it.execSQL("DROP TABLE attachments") }
        // The failed write returns null, and the reset also loses the first attachment.
        assertNull(provider.networkAttachmentSink.write(body))
        assertNull(ReadAttachment(provider)(first))
        assertTrue("session.storage_recovered" in provider.timelineTypes())
        // Once storage is recovered, writes succeed again.
        assertNotNull(provider.networkAttachmentSink.write(body))
    }

    @Test
    fun startHydratesPersistedEventsAndReconfigureFlushesTheWriter() = runBlocking {
        val provider = configured()
        val events = provider.roomEventStore!!
        provider.mockOutcomeSink.record(MockOutcome("rule", "https://api.test/a", true))
        // Reconfiguring with the same config flushes the pending outcome event, which then appears
        // in the store within the two-second polling window.
        provider.configure(provider.activeConfig!!)
        assertTrue(waitFor { events.recentEvents(10).isNotEmpty() })
        // Copying with id 99 inserts a second row with the same content.
        val persisted = events.recentEvents(10).single().copy(id = 99)
        events.insert(listOf(persisted))
        provider.sessionStore!!.insert(app.storedSession("earlier").copy(startedAtEpochMs = 0))
        provider.startOn()
        // After start, the hydrated row is expected at index 1 of the timeline.
        assertEquals(persisted, provider.cachedTimeline.events()[1])
        val listed = ReadSessions(provider)().toInspectorSessions()
        // The active session is listed first, ahead of the earlier one started at epoch 0.
        assertEquals(listOf(provider.activeSessionId(), "earlier"), listed.map { it.id })
        assertEquals("active • ${app.packageName}", listed.first().label)
    }
}
