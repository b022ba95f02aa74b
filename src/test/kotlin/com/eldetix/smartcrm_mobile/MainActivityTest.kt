/*
 * Checks that MainActivity's manifest entry uses LaunchTheme, whose windowBackground resolves to
 * launch_background. It also checks that both channels answer success once Host has set up the
 * activity, which shows that their handlers were registered on the engine.
 */
package com.eldetix.smartcrm_mobile

import android.util.TypedValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsUnderLaunchThemeWithBothChannelsAnswering() {
        val host = Host()
        val activity = host.activity
        assertEquals(R.style.LaunchTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
        val background = TypedValue()
        // resolveRefs true follows the attribute through to the drawable's resource id.
        activity.theme.resolveAttribute(android.R.attr.windowBackground, background, true)
        assertEquals(R.drawable.launch_background, background.resourceId)

        assertEquals("success", host.send("smartcrm/sim_call", "status").kind)
        assertEquals("success", host.send("smartcrm/call_audio", "describe").kind)
    }
}
