/*
 * Exposes one fixed string constant through a singleton object for other code to reference.
 */
package io.devconsole.internal.enabled

object FullRuntimeMarker {
    const val SIGNATURE = "DEVCONSOLE_ENABLED_FULL_V1"
}
