/*
 * Robolectric tests drive a PlatformFacadeProvider through configure, start and stop, checking the
 * HTTP endpoint it opens on a local port, pairing by session code and cookie, revocation, refused
 * starts and the keep-alive notification. Each test builds a fresh provider and runs the
 * suspending start inside runBlocking. Outcomes are observed through real sockets and HTTP
 * requests, the cached timeline, runtime health and the shadow NotificationManager.
 */
package io.devconsole

import android.app.NotificationManager
import android.os.Build
import io.devconsole.api.*
import io.devconsole.core.SdkState
import io.devconsole.network.NetworkAttachmentPayload
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.setStaticField

/** The first test is the README's example. */
@RunWith(RobolectricTestRunner::class)
class StartExampleTest {
    @Test
    fun pairsABrowserBySessionCodeUntilItIsRevoked() = runBlocking {
        val devConsole = PlatformFacadeProvider(app)
        devConsole.configure(DevConsoleConfig())
        // The cast makes the test fail at once if start returns anything other than Started.
        val started = devConsole.start(StartRequest(portRange = 47_000..47_999)) as StartResult.Started
        println("Browser URL: ${started.browserUrl}")
        // The first request carries the session code in the query and yields 200 plus a cookie,
        // which later requests reuse without the code.
        val (status, body, cookie) = httpGet(started.browserUrl)
        println("The browser received: $body")
        devConsole.networkAttachmentSink.write(NetworkAttachmentPayload("tx-1", "application/json", "{}".toByteArray()))

        assertEquals(200, status)
        assertTrue(body.contains("\"appPackageName\":\"${app.packageName}\""))
        val page = started.browserUrl.substringBefore('?')
        // A wrong code on the bare page is refused with 401.
        assertEquals(401, httpGet("$page?code=WRONG1").first)
        // The cookie alone authenticates once the code has been accepted.
        assertEquals(200, httpGet(page, cookie).first)
        val revoke = RevokeIfPresentRef(devConsole.sessionAuthority)
        // Revocation takes the bare token, so the "devconsole=" name is stripped; true means a
        // session was removed.
        assertTrue(revoke(cookie!!.removePrefix("devconsole=")))
        assertEquals(401, httpGet(page, cookie).first)
        // Revoking the same token again finds nothing and returns false.
        assertFalse(revoke(cookie.removePrefix("devconsole=")))
        assertEquals("Running", devConsole.runtime.health().toInspectorHealthUi().state)
        devConsole.stop(StopReason.UserRequested)
    }

    /**
     * The getter fetches the service on each access; the non-null assertion fails the test if it
     * is missing.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!

    @Test
    fun refusedStartsBindNothing() {
        // Starting without configure fails with this message, so configure must come first.
        assertEquals(StartResult.Failed("Durable app-run session is unavailable"), PlatformFacadeProvider(app).startOn())
        // Port 0 lets the OS pick a free port, and holding the socket open keeps it bound, so a
        // range holding only that port has nothing free.
        ServerSocket(0).use { held ->
            val ports = held.localPort..held.localPort
            assertEquals(StartResult.Failed("No free port in $ports"), configured().startOn(ports))
        }
        // Robolectric restores SDK_INT and the target for the next test.
        setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
        // Both SDK_INT and targetSdkVersion are set to 37 so that a LAN start asks for the
        // local-network permission.
        app.applicationInfo.targetSdkVersion = 37
        val lan = configured()
        val refused = runBlocking { lan.start(StartRequest(BindingMode.LAN, 47_990..47_990)) }
        assertEquals(StartResult.PermissionRequired("android.permission.ACCESS_LOCAL_NETWORK"), refused)
        assertEquals(SdkState.PermissionRequired, lan.runtime.health().state)
        // The refused start left port 47990 unbound, so connecting fails.
        assertThrows(ConnectException::class.java) { Socket("localhost", 47_990) }
    }

    @Test
    fun stopClosesThePortAndMarksTheSession() {
        val provider = configured()
        val port = (provider.startOn() as StartResult.Started).endpoint.port
        provider.stop(StopReason.UserRequested)
        assertThrows(ConnectException::class.java) { Socket("localhost", port) }
        // Stop appends the session.stopped event last, with the reason serialised in upper snake
        // case.
        val marker = provider.cachedTimeline.events().last()
        assertEquals("session.stopped", marker.type)
        assertEquals("""{"reason":"USER_REQUESTED"}""", marker.attributesJson)
        // Stop also removes the keep-alive notification posted at start.
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun keepAliveNotificationIsPostedAndRepublished() {
        val provider = configured().apply { startOn() }
        assertEquals(1, shadowOf(manager).allNotifications.size)
        // False while notifications are enabled, true after the shadow disables them.
        assertFalse(KeepAlivePromptRef(provider)())
        shadowOf(manager).setNotificationsEnabled(false)
        assertTrue(KeepAlivePromptRef(provider)())
        // Cancelling clears the notification, and republishing posts it again, bringing the count
        // back to one.
        manager.cancelAll()
        RepublishKeepAliveRef(provider)()
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }
}
