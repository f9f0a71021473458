/*
 * Drives ClockWidgetProvider.onReceive directly with widget and tap intents under Robolectric,
 * then checks what the shadowed AppWidgetManager, AlarmManager and application recorded: drawn
 * widget views, the status RemoteViews, scheduled alarms and started services or activities. setUp
 * writes preferences and loads them through alwaysdata.loadSettings before each test, so every
 * test starts enabled, with unlocked style 5 and a known color list. placeWidget must run before
 * any send that names the widget id, since only a created widget has views to inspect.
 */
package com.zenvevik.alwaysdata

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.RemoteViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ClockWidgetProviderTest {
    private lateinit var context: Application

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // The 96 comma-separated values hold 200 in the first four slots and 0 elsewhere, which
        // the update test expects to come out as the background Color.argb(200, 200, 200, 200);
        // commit writes them before loadSettings reads them.
        context.getSharedPreferences("alwaysdata", Context.MODE_PRIVATE).edit()
            .putString("colors", (0 until 96).joinToString(",") { if (it < 4) "200" else "0" })
            .putInt("unlockedstyle", 5)
            .commit()
        // Settings are read into alwaysdata's static state here, so later preference writes have
        // no effect until loadSettings runs again.
        alwaysdata.loadSettings(context)
    }

    /**
     * Registers a widget with the shadow manager using layout1 and returns its new id.
     */
    private fun placeWidget(): Int =
        shadowOf(AppWidgetManager.getInstance(context)).createWidget(ClockWidgetProvider::class.java, R.layout.hellowidget_layout1)

    /**
     * Calls onReceive on a fresh provider instead of broadcasting, so handling runs synchronously
     * and asserts can follow at once; the extras block lets each caller add intent extras.
     */
    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        val intent = Intent(action).setClass(context, ClockWidgetProvider::class.java)
        intent.extras()
        ClockWidgetProvider().onReceive(context, intent)
    }

    /**
     * Reads the shadow's private widgetInfos map and its lastRemoteViews field by reflection,
     * giving the RemoteViews object last pushed for the id rather than an inflated view.
     */
    private fun pushedViews(id: Int): RemoteViews =
        ReflectionHelpers.getField(ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(AppWidgetManager.getInstance(context)), "widgetInfos")[id], "lastRemoteViews")

    /**
     * Inflates the widget's current views and returns the resource id its background bitmap was
     * decoded from, such as R.drawable.clockchecko when enabled and clockcheckx when disabled.
     */
    private fun backgroundResId(id: Int): Int {
        val view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)
        val image = view.findViewById<ImageView>(R.id.widgetlayoutbg)
        return shadowOf((image.drawable as BitmapDrawable).bitmap).createdFromResId
    }

    @Test
    fun updateDrawsTheWidgetsTheStatusViewsAndTheDailyAlarm() {
        val id = placeWidget()
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE) { putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)) }

        val view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)
        assertEquals(R.drawable.clockchecko, backgroundResId(id))
        assertEquals(Color.argb(200, 200, 200, 200), (view.background as ColorDrawable).color)
        assertEquals(R.drawable.imgbtn_states, shadowOf(view.findViewById<View>(R.id.mybutton).background).createdFromResId)
        // The status layout suffix 5 follows the unlockedstyle value written in setUp.
        assertEquals(R.layout.hellowidget_layout_statusbar5, ClockWidgetProvider.getStatusViews()!!.layoutId)

        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The expected trigger is one second past the next local midnight; both sides are divided
        // by 1000 so millisecond drift between scheduling and this computation does not fail the
        // check.
        val tomorrow = Calendar.getInstance()
        tomorrow.add(Calendar.DAY_OF_MONTH, 1)
        tomorrow.set(Calendar.HOUR_OF_DAY, 0)
        tomorrow.set(Calendar.MINUTE, 0)
        tomorrow.set(Calendar.SECOND, 1)
        assertEquals(tomorrow.timeInMillis / 1000, alarm.triggerAtTime / 1000)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)

        // A second update must not grow the RemoteViews: both the earlier pushed object and the
        // newly pushed one must report the same estimated memory.
        val pushed = pushedViews(id)
        val size = pushed.estimateMemoryUsage()
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE) { putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)) }
        assertEquals(size, pushed.estimateMemoryUsage())
        assertEquals(size, pushedViews(id).estimateMemoryUsage())
    }

    @Test
    fun disablingTheLastWidgetCancelsTheDailyAlarm() {
        val id = placeWidget()
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE) { putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)) }
        // The disable broadcast carries no ids, and afterwards no alarm may remain scheduled.
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertNull(shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }

    @Test
    fun layoutTapTogglesEnabledAndTheService() {
        // Overlay permission is granted and the service already running, so a layout tap (bButton
        // false) toggles rather than opening the app.
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildService(OnLock_Service::class.java).create().startCommand(0, 1)
        val id = placeWidget()
        val clicks = alwaysdata.getClickCount()

        // The action is "okopenthedoor" followed by the widget id; the first tap disables, sends
        // the service isend=true, persists the change so a reload keeps it false, redraws with
        // clockcheckx and counts one click.
        send("okopenthedoor$id") { putExtra("bButton", false) }
        assertFalse(alwaysdata.getSettings().isEnabled())
        assertTrue(shadowOf(context).nextStartedService.getBooleanExtra("isend", false))
        alwaysdata.loadSettings(context)
        assertFalse(alwaysdata.getSettings().isEnabled())
        assertEquals(R.drawable.clockcheckx, backgroundResId(id))
        assertEquals(clicks + 1, alwaysdata.getClickCount())

        // A second tap re-enables, redraws with clockchecko and starts OnLock_Service without
        // isend.
        send("okopenthedoor$id") { putExtra("bButton", false) }
        assertTrue(alwaysdata.getSettings().isEnabled())
        assertEquals(R.drawable.clockchecko, backgroundResId(id))
        val started = shadowOf(context).nextStartedService
        assertEquals(OnLock_Service::class.java.name, started.component?.className)
        assertFalse(started.getBooleanExtra("isend", true))
        assertEquals(clicks + 2, alwaysdata.getClickCount())
    }

    @Test
    fun tapsOpenTheAppWithoutOverlayPermissionOrOnTheButton() {
        // Without overlay permission the tap leaves the setting enabled and opens the alwaysdata
        // activity instead.
        val id = placeWidget()
        send("okopenthedoor$id") { putExtra("bButton", false) }
        assertTrue(alwaysdata.getSettings().isEnabled())
        assertEquals(alwaysdata::class.java.name, shadowOf(context).nextStartedActivity.component?.className)

        // With the permission granted, a tap carrying bButton true still only opens the app.
        ShadowSettings.setCanDrawOverlays(true)
        send("okopenthedoor$id") { putExtra("bButton", true) }
        assertTrue(alwaysdata.getSettings().isEnabled())
        assertEquals(alwaysdata::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
    }
}
