/*
 * Exercises OnLock_Service by letting ClockWidgetProvider and AlarmReceiver helpers start it, then
 * replaying each started intent into one ServiceController so a single service instance handles
 * every command. Each test checks side effects through Robolectric shadows: the foreground
 * notification's RemoteViews, the overlay clock layout, global accessibility actions, opened
 * settings screens, screen brightness, alarms and vibration. Preferences written through prefs()
 * only take effect after alwaysdata.loadSettings, which tests call again whenever they change
 * them. After each test the service is sent isend=true so it is stopped before the next one.
 */
package com.zenvevik.alwaysdata

import android.accessibilityservice.AccessibilityService
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.Process
import android.os.Vibrator
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class OnLockServiceTest {
    private lateinit var context: Application
    private lateinit var controller: ServiceController<OnLock_Service>

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        alwaysdata.loadSettings(context)
        // create() without startCommand: the service exists but handles nothing until deliver
        // passes it a command.
        controller = Robolectric.buildService(OnLock_Service::class.java).create()
    }

    @After
    fun stopTheService() {
        // Ending every test with isend=true stops the service, which clears the running flag and
        // the lock layout that later tests read.
        controller.withIntent(Intent().putExtra("isend", true)).startCommand(0, 2)
    }

    private fun prefs() = context.getSharedPreferences("alwaysdata", Context.MODE_PRIVATE).edit()

    /** Hands the next intent that the app started to the service, as Android would. */
    private fun deliver(): OnLock_Service =
        controller.withIntent(shadowOf(context).nextStartedService).startCommand(0, 1).get()

    /**
     * Takes the last foreground notification's content view, checks it is the very object
     * getStatusViews returns, inflates it into a throwaway FrameLayout and returns the
     * widgetlayoutbg bitmap.
     */
    private fun statusIcon(): android.graphics.Bitmap {
        val views = shadowOf(controller.get()).lastForegroundNotification.contentView
        assertSame(ClockWidgetProvider.getStatusViews(), views)
        val image = views.apply(context, FrameLayout(context)).findViewById<ImageView>(R.id.widgetlayoutbg)
        return (image.drawable as BitmapDrawable).bitmap
    }

    @Test
    fun theNotificationShowsTheStatusViews() {
        ClockWidgetProvider.startLockService(context, true)
        deliver()
        assertEquals(R.drawable.status, shadowOf(statusIcon()).createdFromResId)

        // With statusicon -1 the service loads okmouse.png from filesDir; a drawable from the
        // module sources is copied there so a real PNG exists, using a path relative to the module
        // directory the tests run in.
        val userIcon = File(context.filesDir, "okmouse.png")
        File("src/main/res/drawable/lockbt.png").copyTo(userIcon, true)
        prefs().putInt("statusicon", -1).commit()
        alwaysdata.loadSettings(context)
        ClockWidgetProvider.startLockService(context, true)
        deliver()
        assertEquals(userIcon.absolutePath, shadowOf(statusIcon()).createdFromPath)

        // With statusicon 7 and alarm7 set, the icon is drawn rather than decoded
        // (createdFromResId is -1) and is as wide as the notification large icon.
        prefs().putInt("statusicon", 7).putString("alarm7", "42").commit()
        alwaysdata.loadSettings(context)
        ClockWidgetProvider.startLockService(context, true)
        deliver()
        val alarmIcon = statusIcon()
        assertEquals(-1, shadowOf(alarmIcon).createdFromResId)
        assertEquals(context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width), alarmIcon.width)

        // With statusicon -2 and slots 88 to 95 of the 96 colors at 255, the icon is again a drawn
        // bitmap, whose shadow description contains "status_".
        prefs().putInt("statusicon", -2)
            .putString("colors", (0 until 96).joinToString(",") { if (it >= 88) "255" else "0" }).commit()
        alwaysdata.loadSettings(context)
        ClockWidgetProvider.startLockService(context, true)
        deliver()
        assertEquals(-1, shadowOf(statusIcon()).createdFromResId)
        assertTrue(shadowOf(statusIcon()).description.contains("status_"))
    }

    @Test
    fun theTickReloadsPendingSettingsIntoTheClockOnlyWhileEnabled() {
        ShadowSettings.setCanDrawOverlays(true)
        ClockWidgetProvider.startLockService(context, true)
        deliver()
        // The overlay clock is a LinearLayout whose first two children are the text views for
        // firstformat and secondformat.
        val clock = OnLock_Service.getLockLayout() as LinearLayout
        val first = clock.getChildAt(0) as TextView
        val second = clock.getChildAt(1) as TextView

        // New formats are written but not loaded; setting the tap-pending flag and advancing the
        // main looper one second lets the service's tick reload them into the clock and clear the
        // flag.
        prefs().putString("firstformat", "'first' HH").putString("secondformat", "'second' yyyy").commit()
        ClockWidgetProvider.setTapPendingFlag(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(SimpleDateFormat("'first' HH").format(Date()), first.text.toString())
        assertEquals(SimpleDateFormat("'second' yyyy").format(Date()), second.text.toString())
        assertFalse(ClockWidgetProvider.isTapPending())

        // While disabled, the tick must neither apply the changed format nor clear the pending
        // flag.
        alwaysdata.getSettings().setEnabled(false)
        prefs().putString("firstformat", "'changed'").commit()
        ClockWidgetProvider.setTapPendingFlag(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(SimpleDateFormat("'first' HH").format(Date()), first.text.toString())
        assertTrue(ClockWidgetProvider.isTapPending())
    }

    @Test
    fun stopEndsTheServiceAndRemovesTheClock() {
        ShadowSettings.setCanDrawOverlays(true)
        ClockWidgetProvider.startLockService(context, true)
        deliver()
        // stopLockService queues a stop intent that deliver hands to the same service, which stops
        // itself and drops its running flag and lock layout.
        ClockWidgetProvider.stopLockService(context)
        val service = deliver()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(OnLock_Service.isRunning())
        assertNull(OnLock_Service.getLockLayout())
    }

    @Test
    fun lockScreenStartsTheLockScreenOnceAndSetsTheRevibeAlarm() {
        // The first lock request opens CAlwaysclockFullscreen with fromservice set, marks a lock
        // pending and schedules the revibe alarm repeating every 70000 ms.
        ClockWidgetProvider.lockScreen(context)
        deliver()
        val lock = shadowOf(context).nextStartedActivity
        assertEquals(CAlwaysclockFullscreen::class.java.name, lock.component?.className)
        assertTrue(lock.getBooleanExtra("fromservice", false))
        assertTrue(ClockWidgetProvider.isLockScreenPending())
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(70000L, alarm.interval)

        // A second request while a lock is still pending opens no activity.
        ClockWidgetProvider.lockScreen(context)
        deliver()
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun globalActionsAndPermissionScreens() {
        // Each helper turns into one accessibility global action, recorded in call order on the
        // shadow service.
        ClockWidgetProvider.goBackLockService(context)
        deliver()
        ClockWidgetProvider.showPowerMenu(context)
        deliver()
        ClockWidgetProvider.dismissLockScreen(context)
        deliver()
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG,
            AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE), shadowOf(controller.get()).globalActionsPerformed)

        // Each request helper, once delivered, opens one settings screen; list order pairs each
        // helper with the expected action below.
        val requests = listOf<(Context, Boolean) -> Unit>(ClockWidgetProvider::requestPermission,
            ClockWidgetProvider::requestPermission1, ClockWidgetProvider::requestPermission2, ClockWidgetProvider::requestPermission3)
        val opened = requests.map { request ->
            request(context, false)
            deliver()
            shadowOf(context).nextStartedActivity.action
        }
        assertEquals(listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_ACCESSIBILITY_SETTINGS,
            Settings.ACTION_MANAGE_WRITE_SETTINGS, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM), opened)
    }

    @Test
    fun brightnessTogglesBetweenTheLowestAndThePreviousValue() {
        val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
        // With WRITE_SETTINGS denied through app ops, a brightness request opens the
        // write-settings screen instead of changing brightness.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName, AppOpsManager.MODE_ERRORED)
        ClockWidgetProvider.startBrightnessService(context, true)
        deliver()
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(context).nextStartedActivity.action)

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        // Starting from 100, true drops brightness to 0, false leaves it at 0, and true again
        // restores the remembered 100.
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 100)
        ClockWidgetProvider.startBrightnessService(context, true)
        deliver()
        assertEquals(0, Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        ClockWidgetProvider.startBrightnessService(context, false)
        deliver()
        assertEquals(0, Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        ClockWidgetProvider.startBrightnessService(context, true)
        deliver()
        assertEquals(100, Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
    }

    @Test
    fun theRevibeAlarmRepeatsWhileALockIsPending() {
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // scheduleAlarm sets nothing while no lock is pending; with one pending it sets an
        // ELAPSED_REALTIME_WAKEUP alarm repeating every 70000 ms.
        ClockWidgetProvider.setLockScreenPendingFlag(false)
        AlarmReceiver.scheduleAlarm(context, true)
        assertNull(alarms.nextScheduledAlarm)

        ClockWidgetProvider.setLockScreenPendingFlag(true)
        AlarmReceiver.scheduleAlarm(context, true)
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertEquals(70000L, alarm.interval)

        // With revibe on, the receiver starts the service, which vibrates; after two seconds of
        // looper time, a lock-service start stops the vibration.
        prefs().putBoolean("revibe", true).commit()
        val revibe = Intent("com.zenvevik.alwaysdata.revibeservice").setClass(context, AlarmReceiver::class.java)
        AlarmReceiver().onReceive(context, revibe)
        deliver()
        val vibrator = shadowOf(context.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        ClockWidgetProvider.startLockService(context, true)
        deliver()
        assertFalse(vibrator.isVibrating)

        // With revibe off, the receiver starts no service and no alarm stays scheduled.
        prefs().putBoolean("revibe", false).commit()
        AlarmReceiver().onReceive(context, revibe)
        assertNull(shadowOf(context).nextStartedService)
        assertNull(alarms.nextScheduledAlarm)
    }
}
