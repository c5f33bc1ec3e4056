/*
 * Robolectric tests of capture and helper behavior. They check that push events reach the store
 * and timeline only while PUSH is enabled, and that mock outcomes drop the URL query from the
 * title. They also check that an ANR event appears only with crash capture on, that screenshots
 * draw the resumed activity, that shared files are copied with an extension, and that JSON, zip
 * text and shake thresholds keep their rules.
 */
package io.devconsole

import android.app.Activity
import io.devconsole.api.*
import io.devconsole.mocks.MockOutcome
import io.devconsole.push.*
import io.devconsole.server.api.ServerMetadata
import java.io.*
import java.util.zip.*
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    @Test
    fun pushReachesStoreAndTimelineOnlyWhenEnabled() {
        val provider = configured()
        val event = PushEvent("fcm", PushLifecycle.RECEIVED, "m-1")
        provider.gatedPushStore.append(event)
        // With the default config every category is on, so one append yields exactly one timeline
        // event.
        val captured = provider.cachedTimeline.events().single()
        assertEquals(listOf(event), provider.gatedPushStore.events())
        assertEquals("push.received", captured.type)
        assertTrue(captured.attributesJson.contains("\"provider\":\"fcm\""))
        assertEquals(CapturePayloadCodec.push(event), captured.payload)

        // After switching to CRASHES only, a second append changes neither the store nor the
        // timeline.
        provider.configure(DevConsoleConfig(enabledCategories = setOf(CaptureCategory.CRASHES)))
        provider.gatedPushStore.append(event)
        assertEquals(1, provider.gatedPushStore.events().size)
        assertEquals(1, provider.cachedTimeline.events().size)
    }

    @Test
    fun mockOutcomeIsRecordedWithoutTheQuery() {
        val provider = configured()
        provider.mockOutcomeSink.record(MockOutcome("login", "https://api.test/login?token=secret", applied = true))
        val recorded = provider.cachedTimeline.events().single()
        // The query carrying the token is gone from the title, leaving the scheme, host and path.
        assertEquals(listOf("mock.applied", "Mock login: https://api.test/login"), listOf(recorded.type, recorded.title))
    }

    @Test
    fun anrIsCapturedOnlyWithCrashCaptureEnabled() {
        // A 100 ms timeout keeps the wait short; the second provider omits CRASHES and must show
        // no ANR within 500 ms.
        val quick = CrashPolicy(anrTimeoutMs = 100)
        val provider = configured(DevConsoleConfig(crashPolicy = quick)).apply { startOn() }
        assertTrue(waitFor { "crash.anr" in provider.timelineTypes() })
        val off = configured(DevConsoleConfig(crashPolicy = quick, enabledCategories = setOf(CaptureCategory.PUSH)))
        off.startOn()
        assertFalse(waitFor(500) { "crash.anr" in off.timelineTypes() })
    }

    @Test
    fun screenshotDrawsTheResumedActivity() = runBlocking {
        val capture = CaptureScreenshotRef(PlatformFacadeProvider(app))
        // Before any activity is built there is nothing to draw.
        assertEquals(ScreenshotResult.Unavailable("No activity is resumed"), capture())
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window.decorView
        val shot = capture() as ScreenshotResult.Captured
        // Bytes 1 to 3 of every PNG file read "PNG", so this checks the format without decoding
        // the image.
        assertEquals("PNG", String(shot.png, 1, 3))
        assertEquals(listOf(window.width, window.height), listOf(shot.width, shot.height))
    }

    @Test
    fun sharedFileIsCopiedToTheCacheWithItsExtension() {
        val resolve = ResolveShareableFileRef(PlatformFacadeProvider(app).fileInspector)
        val notes = File(app.filesDir, "notes").apply { writeText("hello") }
        // "notes" has no extension, so text/plain adds .txt.
        val copy = resolve("file://${notes.path}", "text/plain")
        assertEquals(File(app.cacheDir, "devconsole-share/notes.txt"), copy)
        assertEquals("hello", copy.readText())
        // A missing file fails with FileNotFoundException instead of returning a file.
        assertThrows(FileNotFoundException::class.java) { resolve("file://${notes.path}-missing", "text/plain") }
    }

    @Test
    fun firstCommitHelpersKeepTheirRules() {
        val json = ServerMetadata("My \"App\"", "io.app", "1.0", "debug").toJson()
        // Quotes in the display name must survive a round trip through org.json.
        assertEquals("My \"App\"", JSONObject(json).getString("appDisplayName"))
        val zip = ByteArrayOutputStream().also { ZipOutputStream(it).use { out -> out.writeText("a.txt", "héllo ✓") } }
        val entry = ZipInputStream(zip.toByteArray().inputStream()).apply { nextEntry }
        // Non-ASCII text must come back unchanged after zipping and reading.
        assertEquals("héllo ✓", entry.readBytes().decodeToString())
        val thresholds = ShakeIntensity.entries.map { it.thresholdG() }
        // Thresholds must strictly rise from LIGHT to MEDIUM to FIRM.
        assertTrue(thresholds.zipWithNext().all { it.first < it.second })
    }
}
