package com.zenvevik.alwaysdata

import android.content.Context
import org.junit.Assert.assertEquals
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
        val activity = Robolectric.buildActivity(alwaysdata::class.java).setup().get()
        val started = shadowOf(activity).nextStartedService
        println("launch started " + started.component + " " + started.extras)
        assertTrue(started.getBooleanExtra("bPermission", false))
    }
}
