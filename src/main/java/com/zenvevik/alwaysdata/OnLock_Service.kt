/*
 * Turns intent extras into actions in an accessibility service. Each start either stops everything
 * (isend) or does three things: it adds the clock overlay, restarts a once-a-second tick that
 * refreshes ClockWidgetProvider's settings, and carries out the requested global actions, settings
 * screens, brightness toggle and lock-screen launch. All state lives in the companion object, so
 * other classes reach it without a service instance. Until the first start sets serviceContext,
 * updateState does nothing and getContext and isAirplaneMode give null and false. Every refresh
 * redraws the widgets first and then posts the status views they built as the foreground
 * notification, so that order must stay.
 */
package com.zenvevik.alwaysdata

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The lock service. Every command of ClockWidgetProvider arrives here through
 * startForegroundService and is handled in onStartCommand. While it runs it shows the status views
 * as its notification, the clock overlay, and ticks once a second.
 */
class OnLock_Service : AccessibilityService() {

    /**
     * Bound to the main looper, so the tick runs on the UI thread, the same thread that made the
     * overlay's views in onStartCommand.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            ClockWidgetProvider.refreshSettings(this@OnLock_Service, AppWidgetManager.getInstance(this@OnLock_Service))
            // Re-posts itself, so once started the tick runs every second until removeCallbacks in
            // a stop. The delay counts from the end of each refresh, so the period is slightly
            // above one second.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Events are ignored; the service is used for performGlobalAction and its overlay.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /**
     * A start without isend=true runs the service and then does what its extras ask for.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as after a sticky restart, counts as a start, not a stop.
        val stop = intent?.getBooleanExtra("isend", false) == true
        // Set on every command so the companion helpers work from the first command on.
        serviceContext = this
        running = !stop
        // The status views show whether the service runs, so they are rebuilt before the
        // notification goes up.
        refreshWidget(true)
        // Overlay and tick are removed before stopSelf, and START_NOT_STICKY keeps the system from
        // recreating a service that was told to end.
        if (stop) {
            removeOverlay()
            handler.removeCallbacks(tick)
            stopSelf()
            return START_NOT_STICKY
        }
        addOverlay()
        // Removing first keeps a single tick chain when commands arrive in a row; without it each
        // start would add another once-a-second refresh.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 1000)

        if (intent?.getBooleanExtra("bLockscreen", false) == true) {
            // Opens the lock activity once: while a request is outstanding or the lock already
            // shows, a further command only re-arms the pending flag and the alarm below. The
            // flags are cleared through setLockRequested and setLockShowing.
            if (!lockRequested && !lockShowing) {
                lockRequested = true
                val lockIntent = Intent(this, CAlwaysclockFullscreen::class.java)
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                lockIntent.putExtra("fromservice", true)
                startActivity(lockIntent)
            }
            // Marks the lock as pending and schedules the alarm; stopLock undoes both.
            ClockWidgetProvider.setLockScreenPendingFlag(true)
            AlarmReceiver.scheduleAlarm(this, true)
        }
        if (intent?.getBooleanExtra("bBack", false) == true) {
            performGlobalAction(GLOBAL_ACTION_BACK)
        }
        if (intent?.getBooleanExtra("bPowermenu", false) == true) {
            performGlobalAction(GLOBAL_ACTION_POWER_DIALOG)
        }
        if (intent?.getBooleanExtra("bDissmiss", false) == true) {
            performGlobalAction(GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE)
        }
        // The brightness changes only when the command also carries bAfterClick=true; bBrightness
        // alone does nothing here.
        if (intent?.getBooleanExtra("bBrightness", false) == true && intent.getBooleanExtra("bAfterClick", false)) {
            toggleBrightness()
        }
        // Each permission flag opens its settings screen; all but the accessibility one are opened
        // for this package.
        if (intent?.getBooleanExtra("bPermission", false) == true) {
            openSettings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true)
        }
        if (intent?.getBooleanExtra("bPermission1", false) == true) {
            openSettings(Settings.ACTION_ACCESSIBILITY_SETTINGS, false)
        }
        if (intent?.getBooleanExtra("bPermission2", false) == true) {
            openSettings(Settings.ACTION_MANAGE_WRITE_SETTINGS, true)
        }
        if (intent?.getBooleanExtra("bPermission3", false) == true) {
            openSettings(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, true)
        }
        // Set by AlarmReceiver when the revibe alarm restarted the service.
        if (alarmTriggered) {
            // Cleared before vibrating, so a later command without a new alarm does not vibrate
            // again; the one-shot lasts 1000 ms.
            alarmTriggered = false
            (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE))
        }
        // START_STICKY asks the system to recreate the service after it is killed, then with a
        // null intent, which starts it again.
        return START_STICKY
    }

    /**
     * The clock overlay is added once, and only with the overlay permission.
     */
    private fun addOverlay() {
        // Without the permission the window manager refuses a TYPE_APPLICATION_OVERLAY window, so
        // the overlay is skipped and a later start tries again.
        if (lockLayout != null || !Settings.canDrawOverlays(this)) {
            return
        }
        // Two stacked text lines that updateClockHands fills in the first and second format.
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        firstClock = TextView(this)
        secondClock = TextView(this)
        layout.addView(firstClock)
        layout.addView(secondClock)
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(layout, WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT))
        // Stored only after addView returns, so the guard above and removeOverlay see a window
        // that is really attached. The flags keep it from taking focus or touches, so input goes
        // to what lies beneath.
        lockLayout = layout
    }

    private fun removeOverlay() {
        if (lockLayout != null) {
            (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(lockLayout)
            // Clearing the fields lets the next start build a fresh overlay, and makes
            // updateClockHands change nothing in the meantime.
            lockLayout = null
            firstClock = null
            secondClock = null
        }
    }

    /**
     * Switches between the lowest brightness and the one set before it. Without the permission
     * to write system settings, its settings screen opens instead.
     */
    private fun toggleBrightness() {
        if (!Settings.System.canWrite(this)) {
            openSettings(Settings.ACTION_MANAGE_WRITE_SETTINGS, true)
            return
        }
        // If the system value cannot be read, previousBrightness is used as the current one.
        // Example: at 200 the first call saves 200 and writes 0; the next call reads 0, which is
        // not above 0, and writes 200 back.
        val current = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, previousBrightness)
        if (current > LOWEST_BRIGHTNESS) {
            previousBrightness = current
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, LOWEST_BRIGHTNESS)
        } else {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, previousBrightness)
        }
    }

    private fun openSettings(action: String, forPackage: Boolean) {
        val settingsIntent = Intent(action)
        if (forPackage) {
            settingsIntent.data = Uri.parse("package:$packageName")
        }
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(settingsIntent)
    }

    companion object {
        /**
         * One fixed id, so every startForeground replaces the same notification instead of adding
         * another.
         */
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "alwaysdata"
        private const val LOWEST_BRIGHTNESS = 0

        /**
         * Process-wide state shared by the service and the static helpers; it is kept after a stop
         * until the process ends.
         */
        private var serviceContext: OnLock_Service? = null
        private var running = false
        private var screenWidth = 0
        private var screenHeight = 0
        private var screenScaleW = 1f
        private var screenScaleH = 1f
        private var handsVisible = true
        private var startTime = 0L
        private var lockShowing = false
        private var lockRequested = false
        private var alarmTriggered = false
        private var widgetsRequested = false
        private var statusRequested = false
        /**
         * Starts at 128 on the 0–255 brightness scale, so turning up from the lowest level before
         * anything was saved gives 128.
         */
        private var previousBrightness = 128
        private var lockLayout: LinearLayout? = null
        private var firstClock: TextView? = null
        private var secondClock: TextView? = null

        fun getContext(): Context? = serviceContext

        /**
         * Follows the last command: false before any start and after an isend command.
         */
        fun isRunning(): Boolean = running

        fun setScreenWidth(width: Int) {
            screenWidth = width
        }

        fun getScreenWidth(): Int = screenWidth

        fun setScreenHeight(height: Int) {
            screenHeight = height
        }

        fun getScreenHeight(): Int = screenHeight

        fun setScreenScaleW(scale: Float) {
            screenScaleW = scale
        }

        fun setScreenScaleH(scale: Float) {
            screenScaleH = scale
        }

        fun isAirplaneMode(): Boolean {
            val context = serviceContext ?: return false
            // Any nonzero AIRPLANE_MODE_ON counts as on.
            return Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
        }

        /**
         * The status is active while the service runs.
         */
        fun isStatusActive(): Boolean = running

        fun isHandsVisible(): Boolean = handsVisible

        /**
         * Shows or hides the clock overlay; refresh rebuilds and re-posts the status views.
         */
        fun show(visible: Boolean, refresh: Boolean) {
            // handsVisible also gates updateClockHands, so show(false) keeps the overlay hidden
            // across later updates. show(true) makes it visible at once, even before the start
            // time.
            handsVisible = visible
            lockLayout?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            if (refresh) {
                refreshWidget(true)
            }
        }

        fun getLockLayout(): View? = lockLayout

        /**
         * Writes the time in the first and second format. A hidden overlay comes back once the
         * start time is reached, unless show(false) hid it.
         */
        fun updateClockHands(context: Context) {
            val now = System.currentTimeMillis()
            // Formats with the first configured locale, so month and day names follow the device
            // language.
            val locale = context.resources.configuration.locales[0]
            firstClock?.text = SimpleDateFormat(alwaysdata.getSettings().getFirstFormat(), locale).format(Date(now))
            secondClock?.text = SimpleDateFormat(alwaysdata.getSettings().getSecondFormat(), locale).format(Date(now))
            // Example: with startTime ten seconds ahead, calls leave the visibility as it is until
            // those seconds pass; setStartTime(0) shows it at the next call.
            if (handsVisible && now >= startTime) {
                lockLayout?.visibility = View.VISIBLE
            }
        }

        fun setStartTime(time: Long) {
            startTime = time
        }

        fun setLockShowing(showing: Boolean) {
            lockShowing = showing
        }

        fun setLockRequested(requested: Boolean) {
            lockRequested = requested
        }

        fun setAlarmTriggered(triggered: Boolean) {
            alarmTriggered = triggered
        }

        /**
         * The lock is no longer pending, so the revibe alarm is cancelled.
         */
        fun stopLock(context: Context) {
            ClockWidgetProvider.setLockScreenPendingFlag(false)
            AlarmReceiver.scheduleAlarm(context, false)
        }

        fun resetLock(context: Context) {
            // Drops a pending alarm vibration and stops any vibration already running, including
            // the one-shot from onStartCommand.
            alarmTriggered = false
            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).cancel()
        }

        /**
         * force rebuilds every view; otherwise the cached views are sent again.
         */
        fun refreshWidget(force: Boolean) {
            if (force) {
                // The flag is set before updateState so the widget draw that follows sees it.
                ClockWidgetProvider.setTapPendingFlag(true)
            }
            updateState()
        }

        fun requestRefresh(widgets: Boolean, status: Boolean) {
            // Requests add up with OR until refreshNow, so several requests between refreshes cost
            // one redraw.
            widgetsRequested = widgetsRequested || widgets
            statusRequested = statusRequested || status
        }

        fun refreshNow() {
            if (widgetsRequested || statusRequested) {
                // Example: requestRefresh(false, true) then requestRefresh(true, false) leaves
                // both set and gives one refreshWidget(true); a status-only request gives
                // refreshWidget(false).
                refreshWidget(widgetsRequested)
            }
            // Cleared even when nothing was pending, so each request is served once.
            widgetsRequested = false
            statusRequested = false
        }

        /**
         * Redraws the ClockWidgetProvider widgets, which also builds the status views (-2), and
         * posts them as the service's notification.
         */
        fun updateState() {
            // Does nothing before the first start, since startForeground needs the service.
            val service = serviceContext ?: return
            val appWidgetManager = AppWidgetManager.getInstance(service)
            ClockWidgetProvider.updateAllWidgets(service, appWidgetManager,
                appWidgetManager.getAppWidgetIds(ComponentName(service, ClockWidgetProvider::class.java)))
            // Runs after the widget update because getStatusViews returns the views that update
            // built.
            service.startForeground(NOTIFICATION_ID, createNotification(service))
        }

        /**
         * An icon-sized bitmap with the alarm's value drawn in the icon colour.
         */
        fun createAlarmBitmap(context: Context, alarm: alwaysdata.eAlarm, value: String): Bitmap {
            // Example: a 64 px icon gets 32 px text centred at x 32 with its baseline at 41.6, so
            // the text sits near the middle.
            val size = context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val colors = alwaysdata.getSettings().getColors()
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // Color.argb takes alpha first, so entries 88 to 91 are alpha, red, green and blue.
            paint.color = Color.argb(colors[88], colors[89], colors[90], colors[91])
            paint.textSize = size / 2f
            paint.textAlign = Paint.Align.CENTER
            Canvas(bitmap).drawText(value, size / 2f, size * 0.65f, paint)
            return bitmap
        }

        private fun createNotification(context: Context): Notification {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel that already exists keeps the one channel, so repeating it on
            // every refresh adds nothing; IMPORTANCE_LOW posts without sound.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            // Ongoing, so the user cannot swipe it away while the service is in the foreground.
            return Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCustomContentView(ClockWidgetProvider.getStatusViews())
                .setOngoing(true)
                .build()
        }
    }
}
