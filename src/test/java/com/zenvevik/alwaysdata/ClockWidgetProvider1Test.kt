/*
 * Sends ClockWidgetProvider1 its broadcasts directly through onReceive and reads what the shadow
 * AppWidgetManager holds for a placed widget. The setup saves colours with an unlocked widget argb
 * of (255, 10, 10, 10) and a locked argb of (255, 250, 250, 250). It also turns single taps on and
 * double taps off. One test checks that updates draw the theme of the keyguard state, resend
 * cached views until a rebuild is asked for, and cancel the alarm on disable. The other checks the
 * brightness commands sent by single and double taps, and the airplane-mode path.
 */
package com.zenvevik.alwaysdata

import android.app.AlarmManager
import android.app.Application
import android.app.KeyguardManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RemoteViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ClockWidgetProvider1Test {
    private lateinit var context: Application

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("alwaysdata", Context.MODE_PRIVATE).edit()
            .putString("colors", (0 until 96).joinToString(",") { if (it == 0) "255" else "10" })
            .putString("lockedcolors", "255,250,250,250")
            .putBoolean("singletap", true)
            .putBoolean("doubletap", false)
            .commit()
        alwaysdata.loadSettings(context)
    }

    private fun placeWidget(): Int =
        shadowOf(AppWidgetManager.getInstance(context)).createWidget(ClockWidgetProvider1::class.java, R.layout.hellowidget_layout1)

    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        val intent = Intent(action).setClass(context, ClockWidgetProvider1::class.java)
        intent.extras()
        // Calling onReceive directly skips broadcast delivery, so the effects can be checked right
        // after.
        ClockWidgetProvider1().onReceive(context, intent)
    }

    private fun view(id: Int): View = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)

    private fun pushedViews(id: Int): RemoteViews =
        ReflectionHelpers.getField(ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(AppWidgetManager.getInstance(context)), "widgetInfos")[id], "lastRemoteViews")

    private fun imageResId(id: Int): Int {
        val image = view(id).findViewById<ImageView>(R.id.widgetlayoutbg)
        return shadowOf((image.drawable as BitmapDrawable).bitmap).createdFromResId
    }

    @Test
    fun updateDrawsTheWidgetsWithTheThemeOfTheLockState() {
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val id = placeWidget()
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE) { putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)) }

        assertEquals(Color.argb(255, 250, 250, 250), (view(id).background as ColorDrawable).color)
        assertEquals(R.drawable.imgbtn_states, shadowOf(view(id).findViewById<View>(R.id.mybutton).background).createdFromResId)
        // Drawing while locked also schedules an alarm; the disable step below checks that it is
        // cancelled.
        assertNotNull(shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)

        val pushed = pushedViews(id)
        // estimateMemoryUsage grows as actions are added to a RemoteViews. Equal sizes on the old
        // and newly pushed views show that the second update resent the cached views without
        // adding to them.
        val size = pushed.estimateMemoryUsage()
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE) { putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)) }
        assertEquals(size, pushed.estimateMemoryUsage())
        assertEquals(size, pushedViews(id).estimateMemoryUsage())

        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
        // The rebuild flag makes the next update draw afresh, now in the unlocked theme.
        ClockWidgetProvider1.setRebuildPending(true)
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE) { putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)) }
        assertEquals(Color.argb(255, 10, 10, 10), (view(id).background as ColorDrawable).color)
        assertEquals(R.drawable.imgbtn_states1, shadowOf(view(id).findViewById<View>(R.id.mybutton).background).createdFromResId)

        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertNull(shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }

    @Test
    fun tapsSendTheBrightnessCommandWithTheirSetting() {
        // Starts the service so its companion state reports it as running before the taps.
        Robolectric.buildService(OnLock_Service::class.java).create().startCommand(0, 1)
        val id = placeWidget()
        val looper = shadowOf(Looper.getMainLooper())

        send("okopenthedoor$id") { putExtra("bButton", false) }
        looper.idle()
        // The single tap is held back, and nothing starts until the 500 ms wait has passed.
        assertNull(shadowOf(context).nextStartedService)
        looper.idleFor(Duration.ofMillis(500))
        val single = shadowOf(context).nextStartedService
        assertTrue(single.getBooleanExtra("bBrightness", false))
        assertTrue(single.getBooleanExtra("bAfterClick", false))
        assertEquals(R.drawable.status, imageResId(id))

        // Lets more than the 500 ms tap delay pass in real time before the pair of taps.
        Thread.sleep(600)
        send("okopenthedoor$id") { putExtra("bButton", false) }
        send("okopenthedoor$id") { putExtra("bButton", false) }
        val double = shadowOf(context).nextStartedService
        assertTrue(double.getBooleanExtra("bBrightness", false))
        // A double tap sends the brightness command at once with bAfterClick false, so the service
        // does not toggle, and no delayed single-tap command follows.
        assertFalse(double.getBooleanExtra("bAfterClick", true))
        looper.idleFor(Duration.ofMillis(500))
        assertNull(shadowOf(context).nextStartedService)

        // With airplane mode on, a button tap opens the launcher activity and the widget shows the
        // airplane image.
        ShadowSettings.setAirplaneMode(true)
        send("okopenthedoor$id") { putExtra("bButton", true) }
        assertEquals(alwaysdata::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
        assertEquals(R.drawable.statusair, imageResId(id))
    }
}
