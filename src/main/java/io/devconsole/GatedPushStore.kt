/*
 * Push store that hands every member to the provider's pushStore, except that appended events are
 * dropped while the PUSH capture category is disabled.
 */
package io.devconsole

import io.devconsole.api.CaptureCategory
import io.devconsole.push.PushEvent
import io.devconsole.push.PushStore

internal class GatedPushStore(
    private val owner: PlatformFacadeProvider
) : PushStore by owner.pushStore {
    override fun append(event: PushEvent) {
        if (owner.categoryEnabled(CaptureCategory.PUSH)) owner.pushStore.append(event)
    }
}
