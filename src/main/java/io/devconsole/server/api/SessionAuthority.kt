/*
 * Issues six-character session codes and turns a correct, unexpired code into a browser principal.
 * Only the latest code is kept. Principals live in a concurrent map keyed by a random UUID, which
 * ServerEngine uses as the cookie value, and each principal expires when its code does.
 */
package io.devconsole.server.api

import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** No I, L, O, 0 or 1, so a code read off a screen cannot be mistyped. */
private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

internal class SessionAuthority {
    private val random = SecureRandom()
    private val principals = ConcurrentHashMap<String, BrowserPrincipal>()

    @Volatile private var current: SessionCodeInfo? = null

    /** A new code replaces the previous one. */
    fun issueCode(baseUrl: String, ttlMs: Long): SessionCodeInfo {
        // 31 symbols over 6 positions give 31^6 = 887,503,681 possible codes, drawn with
        // SecureRandom.
        val code = String(CharArray(6) { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] })
        return SessionCodeInfo(code, "$baseUrl?code=$code", System.currentTimeMillis() + ttlMs)
            .also { current = it }
    }

    fun admit(code: String, browserLabel: String, sourceIp: String): BrowserPrincipal? {
        // The current code is read once; a wrong, older or expired code returns null. The same
        // code admits any number of browsers until it expires.
        val info = current?.takeIf { it.code == code && it.expiresAtEpochMs > System.currentTimeMillis() }
            ?: return null
        return BrowserPrincipal(UUID.randomUUID().toString(), browserLabel, sourceIp, info.expiresAtEpochMs)
            .also { principals[it.id] = it }
    }

    /**
     * Unknown or expired ids answer false; expired entries stay in the map.
     */
    fun isAdmitted(principalId: String): Boolean =
        principals[principalId]?.let { it.expiresAtEpochMs > System.currentTimeMillis() } == true

    /**
     * True only when the id was present and has been removed.
     */
    fun revokeIfPresent(sessionId: String): Boolean = principals.remove(sessionId) != null
}
