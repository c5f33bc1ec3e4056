package io.devconsole

import io.devconsole.api.DevConsoleConfig
import io.devconsole.api.StartRequest
import io.devconsole.api.StartResult
import io.devconsole.api.StopReason
import io.devconsole.network.NetworkAttachmentPayload
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's example: what a host app does, run under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class StartExampleTest {
    @Test
    fun pairsABrowserBySessionCodeUntilItIsRevoked() = runBlocking {
        val devConsole = PlatformFacadeProvider(app)
        devConsole.configure(DevConsoleConfig())
        val started = devConsole.start(StartRequest(portRange = 47_000..47_999)) as StartResult.Started
        println("Browser URL: ${started.browserUrl}")

        val paired = httpGet(started.browserUrl)
        println("The browser received: ${paired.body}")
        assertEquals(200, paired.status)
        assertTrue(paired.body.contains("\"appPackageName\":\"${app.packageName}\""))
        val cookie = paired.cookie!!
        val page = started.browserUrl.substringBefore('?')
        assertEquals(401, httpGet(page).status)
        assertEquals(200, httpGet(page, cookie).status)
        val revoke = RevokeIfPresentRef(devConsole.sessionAuthority)
        assertTrue(revoke(cookie.removePrefix("devconsole=")))
        assertEquals(401, httpGet(page, cookie).status)
        assertFalse(revoke(cookie.removePrefix("devconsole=")))
        assertEquals("Running", devConsole.runtime.health().toInspectorHealthUi().state)

        assertNotNull(devConsole.networkAttachmentSink.write(NetworkAttachmentPayload("tx-1", "application/json", "{}".toByteArray())))
        devConsole.stop(StopReason.UserRequested)
    }
}
