/*
 * Launches the launcher activity under Robolectric and checks which command it sends to
 * OnLock_Service. Without overlay permission it sends a permission request. With the permission it
 * sends a plain start, and it sends nothing once the app is disabled.
 */
package com.zenvevik.alwaysdata

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class AlwaysdataTest {

    @Test
    fun launchWithoutOverlayPermissionAsksForIt() {
        val context = RuntimeEnvironment.getApplication()
        // Also checks that the package's launch intent resolves to alwaysdata.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(alwaysdata::class.java.name, launch.component?.className)
        val activity = Robolectric.buildActivity(alwaysdata::class.java, launch).setup().get()
        val started = shadowOf(activity).nextStartedService
        println("The launcher started " + launch.component?.className + ", which sent " + started.extras + " to " + started.component?.className)
        assertTrue(alwaysdata.isSettingsLoaded())
        assertEquals(OnLock_Service::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("bPermission", false))
    }

    @Test
    fun launchWithOverlayPermissionStartsTheServiceOnlyWhenEnabled() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(alwaysdata::class.java).setup().get()
        val started = shadowOf(activity).nextStartedService
        assertEquals(OnLock_Service::class.java.name, started.component?.className)
        // With true as the default, the check passes only if isend is present and false.
        assertFalse(started.getBooleanExtra("isend", true))
        assertFalse(started.getBooleanExtra("bPermission", false))

        // setEnabled writes to the preferences, so the next launch's loadSettings reads the app as
        // disabled and starts no service.
        alwaysdata.getSettings().setEnabled(false)
        val again = Robolectric.buildActivity(alwaysdata::class.java).setup().get()
        assertEquals(null, shadowOf(again).nextStartedService)
    }
}
