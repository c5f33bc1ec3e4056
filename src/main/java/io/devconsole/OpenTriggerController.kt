/*
 * Maps each shake intensity to a threshold that rises from 1.9 for LIGHT to 3.2 for FIRM.
 */
package io.devconsole

import io.devconsole.api.ShakeIntensity

private const val LIGHT_THRESHOLD_G = 1.9f
private const val MEDIUM_THRESHOLD_G = 2.5f
private const val FIRM_THRESHOLD_G = 3.2f

internal fun ShakeIntensity.thresholdG(): Float =
    when (this) {
        ShakeIntensity.LIGHT -> LIGHT_THRESHOLD_G
        ShakeIntensity.MEDIUM -> MEDIUM_THRESHOLD_G
        ShakeIntensity.FIRM -> FIRM_THRESHOLD_G
    }
