/*
 * Drives an app widget: builds RemoteViews for every placed widget, caches them as WidgetEntry
 * objects and pushes them through AppWidgetManager, with a status image chosen from OnLock_Service
 * state. The companion object holds the state shared by all calls: the known id list, the cached
 * entries and rebuildPending, which decides whether updateWidgets rebuilds the cache or only
 * re-pushes it. Update broadcasts also re-arm a daily alarm that sends the same update broadcast,
 * and the disable broadcast cancels it. Taps come back as broadcasts whose action contains
 * okopenthedoor; they open the activity or start the brightness service, then redraw each widget
 * through renderWidget.
 */
package com.zenvevik.alwaysdata

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import java.io.File
import java.util.Calendar

/**
 * Manifest receivers get a new instance for each broadcast, so state that must last between calls
 * lives in the companion object.
 */
class ClockWidgetProvider1 : AppWidgetProvider() {

    /**
     * Wraps one bitmap reference; clearBitmaps nulls it before dropping the holder.
     */
    class BitmapHolder {
        private var bitmap: Bitmap? = null
        fun setBitmap(bitmap: Bitmap?) {
            this.bitmap = bitmap
        }
    }

    /**
     * Pairs one widget id with the RemoteViews built for it; updateWidgets fills these and
     * updateEntryViews pushes them.
     */
    class WidgetEntry {
        private var views: RemoteViews? = null
        private var widgetId: Int = 0

        fun getViews(): RemoteViews? {
            return views
        }

        fun getWidgetId(): Int {
            return widgetId
        }

        fun setViews(views: RemoteViews?) {
            this.views = views
        }

        fun setWidgetId(widgetId: Int) {
            this.widgetId = widgetId
        }
    }

    /**
     * Routes widget lifecycle broadcasts and the tap broadcasts built by createButtonIntent.
     */
    override fun onReceive(context: Context, intent: Intent?) {

        if (intent == null) return

        try {
            // AppWidgetProvider dispatches update broadcasts to onUpdate here; an exception from
            // that path is swallowed so the action handling below still runs.
            super.onReceive(context, intent)
        } catch (e: Exception) {
        }

        val action = intent.action
        if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            // Every update, including the one the daily alarm sends, re-arms the alarm;
            // setRepeating with a matching PendingIntent replaces the earlier schedule, so the
            // start moves to the next midnight again.
            scheduleDailyAlarm(context)
        } else if (action == AppWidgetManager.ACTION_APPWIDGET_DISABLED) {
            cancelAlarm(context)
        } else {
            // Tap actions carry the widget id after okopenthedoor, so contains matches the taps of
            // every widget.
            if (action!!.contains("okopenthedoor")) {
                val extras = intent.extras!!
                val fromButton = extras.getBoolean("bButton")
                // Any tap marks the cache stale, so the next updateWidgets rebuilds all views
                // instead of re-pushing cached ones.
                rebuildPending = true
                // The mybutton view sends bButton true and opens the alwaysdata activity; the
                // layout background sends false and goes through tap detection.
                if (fromButton) {
                    val runAppIntent = Intent()
                    runAppIntent.setClass(context, alwaysdata::class.java)
                    runAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(runAppIntent)
                } else {
                    // A second tap within 500 ms counts as a double tap; a single tap is handled after the delay
                    if (lastClickTime != 0L && System.currentTimeMillis() - lastClickTime < 500) {
                        // Example: taps at 0 ms and 300 ms. The second sees 300 < 500 and sets
                        // this flag, so the runnable posted by the first tap skips, and the
                        // brightness service starts with the double-tap setting.
                        isDoubleClick = true
                        if (alwaysdata.getSettings().isDoubleTapEnabled()) {
                            ClockWidgetProvider.startBrightnessService(context, true)
                        } else {
                            ClockWidgetProvider.startBrightnessService(context, false)
                        }
                    } else {
                        isDoubleClick = false
                        // The check runs on the main looper 500 ms later and uses OnLock_Service's
                        // context, not this receiver's; if that context is null the single tap
                        // does nothing.
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!isDoubleClick) {
                                if (OnLock_Service.getContext() != null) {
                                    ClockWidgetProvider.startBrightnessService(OnLock_Service.getContext()!!, alwaysdata.getSettings().isSingleTapEnabled())
                                }
                            }
                        }, 500)
                    }

                    // Recorded after every background tap, so a third tap within 500 ms of the
                    // second also counts as a double tap.
                    lastClickTime = System.currentTimeMillis()
                }
                // Redraws every placed instance with fresh RemoteViews rather than the cached
                // entries.
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, ClockWidgetProvider1::class.java))
                for (appWidgetId in appWidgetIds) {
                    renderWidget(context, appWidgetManager, appWidgetId, appWidgetIds)
                }
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    }

    private fun cancelAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // alarmIntent is held only in memory. If it was not set since the process started, the
        // one that scheduleDailyAlarm made is looked up again.
        if (alarmIntent == null) {
            // Intent matching ignores extras, so this intent without the id array refers to the
            // same broadcast that scheduleDailyAlarm registered with request code 0.
            alarmIntent = PendingIntent.getBroadcast(context, 0, Intent(context, ClockWidgetProvider1::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE), ClockWidgetProvider.getPendingIntentFlags())
        }
        if (alarmIntent != null) {
            alarmIntent!!.cancel()
            alarmManager.cancel(alarmIntent)
        }
    }

    companion object {

        /**
         * Re-entry guard for updateWidgets; both its success exit and its failure exit reset it.
         */
        private var updating = false
        private var alarmIntent: PendingIntent? = null
        /**
         * Cached views, one per widget id, rebuilt only when rebuildPending is set.
         */
        private var entries: ArrayList<WidgetEntry>? = null
        private var lastClickTime: Long = 0
        private var isDoubleClick: Boolean = false
        /**
         * Ids seen on the last updateWidgets call, used to detect added or removed widgets;
         * addWidgetId keeps it free of duplicates.
         */
        private var widgetIds: ArrayList<Int>? = null
        /**
         * Starts true so the first updateWidgets builds the cache; taps, id changes and render
         * failures set it again.
         */
        private var rebuildPending = true
        private var bitmaps: ArrayList<BitmapHolder>? = null

        /**
         * Returns true only when the id was new, which updateWidgets treats as a reason to
         * rebuild.
         */
        private fun addWidgetId(i: Int): Boolean {
            if (containsWidgetId(i)) {
                return false
            }
            widgetIds!!.add(i)
            return true
        }

        private fun clearBitmaps() {
            var i = 0
            while (i < bitmaps!!.size) {
                bitmaps!![i++].setBitmap(null)
            }
            bitmaps!!.clear()
        }

        private fun containsWidgetId(i: Int): Boolean {

            var i2 = 0
            while (i2 < widgetIds!!.size) {
                val widgetId = widgetIds!![i2]
                if (widgetId == i) {
                    return true
                }
                i2++
            }
            return false
        }

        val isRebuildPending: Boolean
            get() = rebuildPending

        /**
         * Removes the first match and reports whether one existed; since addWidgetId rejects
         * duplicates, there is at most one.
         */
        private fun removeWidgetId(i: Int): Boolean {

            var i2 = 0
            while (i2 < widgetIds!!.size) {
                val widgetId = widgetIds!![i2]
                if (widgetId == i) {
                    // remove gets the Int element here, so it deletes by value, not by index.
                    widgetIds!!.remove(widgetIds!![i2])
                    return true
                }
                i2++
            }
            return false
        }

        /**
         * Stale ids are collected first and removed in a second pass, so the list is not shrunk
         * while being indexed. Example: known [5, 7] and current [7, 9] removes 5 and returns
         * true; addWidgetId later adds 9.
         */
        private fun removeStaleIds(appWidgetIds: IntArray): Boolean {
            var removed = false
            val staleIds = ArrayList<Int>()

            var i = 0
            while (i < widgetIds!!.size) {
                var found = false

                for (id in appWidgetIds) {
                    if (widgetIds!![i] == id) {
                        found = true
                        break
                    }
                }

                if (!found) {
                    staleIds.add(widgetIds!![i])
                }
                i++
            }

            i = 0
            while (i < staleIds.size) {
                if (removeWidgetId(staleIds[i])) {
                    removed = true
                }
                i++
            }
            return removed
        }

        /**
         * Lets other code force the next updateWidgets to rebuild the cached views.
         */
        fun setRebuildPending(pending: Boolean) {
            rebuildPending = pending
        }

        // Repeats daily, starting just after the coming midnight
        private fun scheduleDailyAlarm(context: Context) {
            val intent = Intent(context, ClockWidgetProvider1::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // The current ids go along as EXTRA_APPWIDGET_IDS, which AppWidgetProvider needs in
            // order to call onUpdate when the alarm fires.
            val appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, ClockWidgetProvider1::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)

            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            var day = calendar.get(Calendar.DAY_OF_MONTH)
            // Seconds since local midnight; at 14:30:00 this is 52200.
            val nowSec = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)
            // Only exactly 00:00:00 keeps today, giving a first run one second later; any other
            // time moves to tomorrow, and Calendar's lenient mode rolls day 32 into the next
            // month.
            if (nowSec >= 1) {
                day += 1
            }
            // Sets the date to 00:00:01 of the chosen day; the millisecond field keeps its current
            // value.
            calendar[year, month, day, 0, 0] = 1

            val mManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, ClockWidgetProvider.getPendingIntentFlags())
            // RTC_WAKEUP uses wall-clock time and wakes the device; INTERVAL_DAY repeats every 24
            // hours after the first run.
            mManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY, alarmIntent)
        }

        private fun toIntArray(list: MutableList<Int>): IntArray {
            val result = IntArray(list.size)

            var i2 = 0
            while (i2 < list.size) {
                result[i2] = list[i2]
                i2++
            }
            return result
        }

        /**
         * Builds the tap broadcast for one view of one widget; fromButton becomes the bButton
         * extra that onReceive reads.
         */
        private fun createButtonIntent(context: Context, viewId: Int, appWidgetId: Int, appWidgetIds: IntArray, fromButton: Boolean): PendingIntent {
            val intent = Intent(context, ClockWidgetProvider1::class.java)
            // The widget id in the action and viewId as the request code keep each widget's and
            // each view's PendingIntent distinct, since extras alone do not tell PendingIntents
            // apart.
            intent.action = "okopenthedoor$appWidgetId"
            intent.putExtra("viewId", viewId)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            intent.putExtra("bButton", fromButton)
            return PendingIntent.getBroadcast(context, viewId, intent, ClockWidgetProvider.getPendingIntentFlags())
        }

        /**
         * Builds and pushes fresh views for one widget after a tap: status image, widget colour,
         * button background and both tap intents, but no background image.
         */
        @SuppressLint("RemoteViewLayout")
        private fun renderWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            appWidgetIds: IntArray
        ) {
            try {
                val views = RemoteViews("com.zenvevik.alwaysdata", R.layout.hellowidget_layout1)

                // Both calls clear the image view's own background, so only the bitmap set next
                // shows.
                views.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                views.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)

                views.setImageViewBitmap(R.id.widgetlayoutbg, null)
                // The order of precedence is airplane mode, then status active, then the fallback
                // status image.
                if (OnLock_Service.isAirplaneMode()) {
                    views.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeResource(context.resources, R.drawable.statusair))
                } else if (OnLock_Service.isStatusActive()) {
                    views.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeResource(context.resources, R.drawable.status))
                } else {
                    views.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeResource(context.resources, R.drawable.status1))
                }

                views.setInt(R.id.widgetlayout, "setBackgroundColor", Color.argb(alwaysdata.getSettings().getWidgetColor()[0], alwaysdata.getSettings().getWidgetColor()[1], alwaysdata.getSettings().getWidgetColor()[2], alwaysdata.getSettings().getWidgetColor()[3]))

                // Color.argb takes getWidgetColor as alpha, red, green, blue. imgbtn_states is
                // chosen when red plus green plus blue exceeds 480 or alpha is 0; for example 200,
                // 200, 100 sums to 500 and picks it, while 100, 100, 100 at alpha 255 picks
                // imgbtn_states1.
                if (alwaysdata.getSettings().getWidgetColor()[1] + alwaysdata.getSettings().getWidgetColor()[2] + alwaysdata.getSettings().getWidgetColor()[3] > 480 || alwaysdata.getSettings().getWidgetColor()[0] == 0) {
                    views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states)
                } else {
                    views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states1)
                }

                views.setOnClickPendingIntent(R.id.widgetlayout, createButtonIntent(context, R.id.widgetlayout, appWidgetId, appWidgetIds, false))
                views.setOnClickPendingIntent(R.id.mybutton, createButtonIntent(context, R.id.mybutton, appWidgetId, appWidgetIds, true))

                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (ex: Exception) {
                ex.printStackTrace()
                // A failed push leaves the cache marked stale so the next updateWidgets rebuilds.
                rebuildPending = true
            }
        }

        /**
         * Unless the entry id is -2, a copy of the cached views is pushed, with the status drawable
         * in place of whatever image updateWidgets put on widgetlayoutbg. The cache stays as built.
         */
        private fun updateEntryViews(context: Context, appWidgetManager: AppWidgetManager, e: WidgetEntry) {
            // Each entry has its own try, so one failing widget does not stop the loop in
            // updateWidgets from pushing the rest.
            try {

                var appWidgetId = -2
                var views: RemoteViews? = null
                if (e.getWidgetId() == appWidgetId) {
                    views = e.getViews()
                    appWidgetId = e.getWidgetId()
                } else {
                    // RemoteViews records each setter as an action, so adding them only to the
                    // clone keeps repeated pushes from piling actions onto the cached views.
                    views = e.getViews()!!.clone()
                    views.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                    views.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)

                    views.setImageViewBitmap(R.id.widgetlayoutbg, null)
                    if (OnLock_Service.isAirplaneMode()) {
                        views.setImageViewBitmap(
                            R.id.widgetlayoutbg,
                            BitmapFactory.decodeResource(context.resources, R.drawable.statusair)
                        )
                    } else if (OnLock_Service.isStatusActive()) {
                        views.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeResource(context.resources, R.drawable.status))
                    } else {
                        views.setImageViewBitmap(R.id.widgetlayoutbg, BitmapFactory.decodeResource(context.resources, R.drawable.status1))
                    }

                    appWidgetId = e.getWidgetId()
                }
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (ex: Exception) {
                ex.printStackTrace()
                rebuildPending = true
            }
        }

        /**
         * Keeps the cached views in step with the current widget ids and pushes every cached
         * entry, rebuilding the cache first when rebuildPending is set or the id set changed.
         */
        @SuppressLint("RemoteViewLayout")
        fun updateWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {

            // A call that arrives while another is still running is dropped, not queued.
            if (updating) {
                return
            }

            updating = true

            // When rebuildPending is set, the id list restarts empty, so every current id is
            // re-added and the views are rebuilt. Otherwise only a change in the id set sets
            // rebuildPending.
            if (widgetIds == null || isRebuildPending) {
                widgetIds = ArrayList()
            }
            if (bitmaps == null || isRebuildPending) {
                bitmaps = ArrayList()
            }
            if (entries == null) {
                entries = ArrayList()
            }

            val idList = ArrayList<Int>()
            for (i in appWidgetIds) {
                idList.add(i)
            }
            val appWidgetIds1 = toIntArray(idList)

            // With no pending rebuild and an unchanged id set, the method skips straight to
            // re-pushing the cached entries.
            if (removeStaleIds(appWidgetIds1)) {
                rebuildPending = true
            }
            for (i in appWidgetIds1) {
                if (addWidgetId(i)) {
                    rebuildPending = true
                }
            }

            if (isRebuildPending) {
                try {
                    clearBitmaps()
                    // Settings are loaded only if not yet loaded, since the colours and background
                    // image below come from them.
                    if (!alwaysdata.isSettingsLoaded()) {
                        alwaysdata.loadSettings(context)
                    }
                    // Entries are rebuilt from scratch, one per current id, in the order the ids
                    // arrived.
                    entries!!.clear()

                    val myKM = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

                    // Picks the locked or unlocked theme before colours are read: isKeyguardLocked
                    // from API 28 (P), inKeyguardRestrictedInputMode below it.
                    if (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) myKM.isKeyguardLocked else myKM.inKeyguardRestrictedInputMode()) {
                        alwaysdata.getSettings().applyLockedTheme()
                    } else {
                        alwaysdata.getSettings().applyUnlockedTheme()
                    }
                    for (appWidgetId in appWidgetIds1) {
                        val views = RemoteViews("com.zenvevik.alwaysdata", R.layout.hellowidget_layout1)

                        views.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                        views.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)

                        views.setImageViewBitmap(R.id.widgetlayoutbg, null)

                        // An empty background setting shows the launcher icon; otherwise okbg1.png
                        // in the app's files directory is used, and if that file is missing the
                        // image stays cleared.
                        if (alwaysdata.getSettings().getBackgroundImage() == "") {
                            views.setImageViewBitmap(
                                R.id.widgetlayoutbg,
                                BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
                            )
                        } else {
                            val file = File(context.filesDir.toString(), "okbg1.png")
                            if (file.exists()) {
                                val myBitmap = BitmapFactory.decodeFile(file.absolutePath)
                                views.setImageViewBitmap(R.id.widgetlayoutbg, myBitmap)
                            }
                        }

                        views.setInt(R.id.widgetlayout, "setBackgroundColor", Color.argb(alwaysdata.getSettings().getWidgetColor()[0], alwaysdata.getSettings().getWidgetColor()[1], alwaysdata.getSettings().getWidgetColor()[2], alwaysdata.getSettings().getWidgetColor()[3]))

                        if (alwaysdata.getSettings().getWidgetColor()[1] + alwaysdata.getSettings().getWidgetColor()[2] + alwaysdata.getSettings().getWidgetColor()[3] > 480 || alwaysdata.getSettings().getWidgetColor()[0] == 0) {
                            views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states)
                        } else {
                            views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states1)
                        }

                        views.setOnClickPendingIntent(R.id.widgetlayout, createButtonIntent(context, R.id.widgetlayout, appWidgetId, appWidgetIds1, false))
                        views.setOnClickPendingIntent(R.id.mybutton, createButtonIntent(context, R.id.mybutton, appWidgetId, appWidgetIds1, true))

                        val e = WidgetEntry()
                        e.setViews(views)
                        e.setWidgetId(appWidgetId)
                        entries!!.add(e)
                    }
                } catch (e: Exception) {
                    // A partly built entries list is not pushed. rebuildPending stays true, so the
                    // next update rebuilds.
                    e.printStackTrace()
                    rebuildPending = true
                    updating = false
                    return
                }
            }
            for (entry in entries!!) {
                updateEntryViews(context, appWidgetManager, entry)
            }
            // Cleared only on this path; the failure branch above returns with it still set.
            rebuildPending = false
            updating = false
        }
    }
}
