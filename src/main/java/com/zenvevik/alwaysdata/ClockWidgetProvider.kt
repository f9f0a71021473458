/*
 * Draws the app's home-screen widgets and a separate status-bar RemoteViews from settings read
 * through alwaysdata, and turns widget taps into actions on the app and OnLock_Service. The
 * private file-level variables hold state for the whole process, shared by every provider instance
 * and by the companion object. updateAllWidgets builds one RemoteViews per widget id plus the
 * pseudo id -2, caches them in remoteViewsList, and replays the cache through refreshWidget; it
 * rebuilds only when tapPending is set or the set of ids has changed. A tap arrives as a broadcast
 * whose action starts with "okopenthedoor" and either opens the activity or toggles the enabled
 * setting and redraws through updateWidgetFor. A repeating daily alarm re-sends
 * ACTION_APPWIDGET_UPDATE, and the companion's start and request helpers send extras-tagged
 * intents to OnLock_Service.
 */
package com.zenvevik.alwaysdata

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
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.provider.Settings
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Calendar

/**
 * These top-level variables live as long as the process, outlive any single provider instance, and
 * return to their initial values when the process restarts. The setters and getters in the
 * companion are their only access from other files.
 */
private var lockScreenPending = true;
private var alarmSet = false;
private var clickHandled = false;
private var busy = false;
/**
 * Marks the cached views as stale. It starts true so that the first updateAllWidgets call in a
 * process rebuilds everything. Taps, caught exceptions and changes in the widget ids set it, and a
 * finished updateAllWidgets or refreshSettings clears it.
 */
private var tapPending = true;

/**
 * Cache of built views, one entry per widget id plus one for -2. It is cleared and refilled only
 * during a rebuild; between rebuilds refreshWidget replays the same entries.
 */
private var remoteViewsList: ArrayList<ClockWidgetProvider.WidgetState>? = null
/**
 * Ids seen by the last updateAllWidgets pass, including -2. New ids are compared against this list
 * to find widgets that were added or removed.
 */
private var widgetIdList: ArrayList<Int?>? = null
/**
 * Replaced with a new list when tapPending is set; clearBitmaps nulls each holder and then empties
 * it.
 */
private var bitmapList: ArrayList<ClockWidgetProvider.BitmapHolder>? = null
/**
 * The PendingIntent behind the daily alarm, kept so that cancelAlarm can cancel that same alarm.
 * It is lost when the process ends, which is why cancelAlarm can rebuild it.
 */
private var alarmIntent: PendingIntent? = null

/**
 * The last views built for id -2. Each rebuild overwrites it, and setStatusViewsFor can also
 * replace it from outside.
 */
private var statusViews: RemoteViews? = null
/**
 * Re-entry guard for updateAllWidgets. A call made while another is in progress returns at once
 * without drawing. Both the success path and the catch path reset it.
 */
private var running: Boolean = false

class ClockWidgetProvider : AppWidgetProvider() {


    /**
     * Pairs a built RemoteViews with the id it is sent to; widgetId -2 marks the status-bar entry.
     */
    class WidgetState{
        var views:RemoteViews?=null
        var widgetId=0
    }

    /**
     * Wrapper for a bitmap reference; clearBitmaps nulls the reference before the list is emptied.
     */
    class BitmapHolder{
        var bitmap: Bitmap? = null
    }

    /**
     * Runs on ACTION_APPWIDGET_DISABLED, which the platform sends when the last widget of this
     * provider is removed. The rebuilt intent matches the scheduled one through the same
     * component, the same action and request code 0. Extras play no part in PendingIntent
     * matching.
     */
    private fun cancelAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // cancel() returns Unit, so let runs whenever alarmIntent is set, and both the
        // PendingIntent and the alarm are cancelled. alarmIntent lives only in memory, so in a new
        // process the one that scheduleDailyAlarm made is looked up again.
        alarmIntent = alarmIntent ?: PendingIntent.getBroadcast(context, 0,
            Intent(context, ClockWidgetProvider::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE), getPendingIntentFlags())
        alarmIntent?.cancel()?.let { alarmManager.cancel(alarmIntent) }
    }

    /**
     * super.onReceive runs first so that the standard widget actions still reach onUpdate. Every
     * ACTION_APPWIDGET_UPDATE also reschedules the alarm, including the update that the alarm
     * itself sends. Because the PendingIntent matches, AlarmManager replaces the old alarm and
     * does not add a second one.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent)
        val action = intent!!.action

        if ((action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))) {
            scheduleDailyAlarm(context)
        } else if ((action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED))) {
            cancelAlarm(context)
        } else if (action!!.startsWith("okopenthedoor")) {
            val bundle = intent.extras!!
            // bButton is true for a press on mybutton and false for a press on the surrounding
            // widgetlayout.
            val fromButton= bundle.getBoolean("bButton")
            // Marks the cache stale so that the next updateAllWidgets rebuilds every view, not
            // just the one widget redrawn below.
            setTapPendingFlag(true)
            if(fromButton){
                val runAppIntent = Intent()
                runAppIntent.setClass(context, alwaysdata::class.java)
                // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP
                // together with SINGLE_TOP brings back a running instance instead of stacking
                // another one.
                runAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(runAppIntent)
            }
            else{
                // On API 23 and later, without permission to draw overlays, a layout tap opens the
                // activity instead. The return skips the toggle, the redraw and the click count.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(!Settings.canDrawOverlays(context)){
                        val runAppIntent = Intent()
                        runAppIntent.setClass(context, alwaysdata::class.java)
                        runAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        context.startActivity(runAppIntent)
                        return;
                    }
                }
                // The process may have started only for this broadcast, so the settings are loaded
                // before they are read.
                if(!alwaysdata.isSettingsLoaded()) {
                    alwaysdata.loadSettings(context)
                }
                // Flips the enabled setting, then makes the service match it. The forced start
                // sends the start intent even when the service is already running.
                alwaysdata.getSettings().setEnabled(!alwaysdata.getSettings().isEnabled())
                if(!alwaysdata.getSettings().isEnabled()) {
                    stopLockService(context)
                }
                else{
                    startLockService(context,true)
                }
                // OnLock_Service is asked to refresh before the widgets are redrawn.
                OnLock_Service.requestRefresh(true,true)
                OnLock_Service.refreshNow()

                // Each widget of this provider is redrawn through updateWidgetFor, which builds
                // fresh views and leaves remoteViewsList alone. The new enabled state then picks
                // the background image at once. Each widget's click intents get the full id array.
                val ids = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java))
                for (appWidgetId in ids) {
                    updateWidgetFor(context,AppWidgetManager.getInstance(context),appWidgetId,ids)
                }
                // Counts only layout taps that reached the toggle. Button taps and taps sent to
                // the activity for the overlay permission are not counted.
                alwaysdata.setClickCount(alwaysdata.getClickCount()+1)
            }
        }
    }

    /**
     * Called for system updates and for the daily alarm's broadcast. If another pass is already
     * running, updateAllWidgets skips this one.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateAllWidgets(context, appWidgetManager, appWidgetIds)
    }

    /**
     * Ids of deleted widgets are dropped on the next updateAllWidgets call by removeStaleIds.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {}

    companion object {

        /**
         * Builds and sends the views for the single widget i without touching the cache. The
         * background comes from the image file when one is configured, and otherwise from the
         * bundled image chosen by the enabled flag. Any exception sets tapPending, so the next
         * updateAllWidgets rebuilds everything.
         */
        private fun updateWidgetFor(context:Context,appWidgetManager:AppWidgetManager,i:Int,appWidgetIds:IntArray){
            try{
                val remoteViews = RemoteViews("com.zenvevik.alwaysdata", R.layout.hellowidget_layout1)
                // Clearing the colour, the resource and the bitmap of widgetlayoutbg keeps earlier
                // state from showing through when no new image is set, for example when the
                // background file is missing.
                remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                remoteViews.setInt(R.id.widgetlayoutbg,"setBackgroundResource",android.R.color.transparent)
                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,null)

                // A non-empty background setting means the image stored as okbg1.png in filesDir
                // is used. If that file does not exist, no image is set and the cleared background
                // stays.
                if(alwaysdata.getSettings().getBackgroundImage()!="") {
                    var file = File(context.filesDir.toString(), "okbg1.png")
                    if (file.exists()) {
                        var bitmap = BitmapFactory.decodeFile(file.absolutePath)
                        remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,bitmap)
                    }
                }
                else{
                    val bitmap: Bitmap?
                    if(alwaysdata.getSettings().isEnabled()) {
                        bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.clockchecko)
                    }
                    else{
                        bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.clockcheckx)
                    }
                    remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,bitmap)
                }
                // Entries 0 to 3 of the colour array are passed to Color.argb as alpha, red, green
                // and blue, after toInt truncates each stored value.
                remoteViews.setInt(R.id.widgetlayout, "setBackgroundColor", Color.argb(
                    alwaysdata.getSettings().getColors()[0].toInt(),
                    alwaysdata.getSettings().getColors()[1].toInt(),
                    alwaysdata.getSettings().getColors()[2].toInt(),
                    alwaysdata.getSettings().getColors()[3].toInt()))
                // colors[1..3] are red, green and blue. As in the full rebuild, a sum above 480,
                // e.g. 200+200+100 = 500, or a background alpha of 0 picks the button states meant
                // for a light background. The maximum is 765.
                if(((alwaysdata.getSettings().getColors()[1].toInt()+alwaysdata.getSettings().getColors()[2].toInt()+alwaysdata.getSettings().getColors()[3].toInt())>480.0)||(alwaysdata.getSettings().getColors()[0].toInt())==0){
                    remoteViews.setInt(R.id.mybutton,"setBackgroundResource",R.drawable.imgbtn_states)
                }
                else{
                    remoteViews.setInt(R.id.mybutton,"setBackgroundResource",R.drawable.imgbtn_states1)
                }


                // Two PendingIntents are attached: one for the whole layout with bButton false and
                // one for mybutton with bButton true. Their request codes are the two view ids, so
                // the two never match each other.
                var intent: Intent = Intent(context, ClockWidgetProvider::class.java)
                // The action carries the widget id, so widget 17 gets "okopenthedoor17". The
                // request code is the same view id for every widget and extras are ignored when
                // PendingIntents are matched, so only the action keeps one widget's intent from
                // overwriting another's under FLAG_UPDATE_CURRENT.
                intent.setAction("okopenthedoor"+i.toString())
                intent.putExtra("viewId", R.id.widgetlayout)
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
                intent.putExtra("bButton",false)
                var piIntent = PendingIntent.getBroadcast(context, R.id.widgetlayout, intent, getPendingIntentFlags())
                remoteViews.setOnClickPendingIntent(R.id.widgetlayout, piIntent)

                intent = Intent(context, ClockWidgetProvider::class.java)
                intent.setAction("okopenthedoor"+i.toString())
                intent.putExtra("viewId", R.id.mybutton)
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
                intent.putExtra("bButton",true)
                // pendingintent means some intent which need to execute on click of widget
                piIntent = PendingIntent.getBroadcast(context, R.id.mybutton, intent, getPendingIntentFlags())
                // setting click event on button
                remoteViews.setOnClickPendingIntent(R.id.mybutton, piIntent)

                // updateAppWidget replaces the widget's whole view hierarchy with these views.
                appWidgetManager.updateAppWidget(i,remoteViews)
            }catch (ex:Exception){
                setTapPendingFlag(true)
            }
        }

        /**
         * Replays one cached entry. For real widgets the background is worked out again on each
         * replay, so a changed enabled flag or image file shows up without a rebuild. The -2 entry
         * is sent as cached, without that background step.
         */
        private fun refreshWidget(context: Context, appWidgetManager: AppWidgetManager,ws:WidgetState) {
            try{
                var remoteViews:RemoteViews?

                if(ws.widgetId!=-2) {
                    // A copy of the cached RemoteViews is sent, so the cache does not gather an
                    // action per replay. The copy keeps every earlier action. Clearing first keeps
                    // the newly set background the visible one.
                    remoteViews=ws.views!!.clone()
                    remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                    remoteViews.setInt(R.id.widgetlayoutbg,"setBackgroundResource",android.R.color.transparent)
                    remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,null)
                    // Same background rule as in updateWidgetFor: the okbg1.png file when a
                    // background is configured, and otherwise the enabled or disabled bundled
                    // image.
                    if(alwaysdata.getSettings().getBackgroundImage()!="") {
                        var file = File(context.filesDir.toString(), "okbg1.png")
                        if (file.exists()) {
                            var bitmap = BitmapFactory.decodeFile(file.absolutePath)
                            remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,bitmap)
                        }
                    }
                    else{
                        var bitmap:Bitmap?
                        if(alwaysdata.getSettings().isEnabled()) {
                            bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.clockchecko)
                        }
                        else{
                            bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.clockcheckx)
                        }
                        remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,bitmap)
                    }
                }
                else{
                    remoteViews=ws.views
                }

                appWidgetManager.updateAppWidget(ws.widgetId, remoteViews)

            }catch (ex:Exception){
                // A failed replay marks the cache stale so that a later pass rebuilds it.
                setTapPendingFlag(true)
            }
        }

        /**
         * Returns true only when the id was new, which makes updateAllWidgets rebuild. It needs
         * widgetIdList to be non-null, and updateAllWidgets creates the list before calling it.
         */
        private fun addWidgetId(widgetId:Int):Boolean
        {
            if((containsWidgetId(widgetId))){
                return false
            }
            widgetIdList!!.add(widgetId)
            return true
        }

        /**
         * Nulls each holder's bitmap and then empties the list.
         */
        private fun clearBitmaps(){
            for(i in bitmapList!!){
                i.bitmap=null
            }
            bitmapList!!.clear()

        }

        /**
         * Linear search; == on Int? compares values, so boxed ids match.
         */
        private fun containsWidgetId(widgetId:Int):Boolean{
            for(id in widgetIdList!!){
                if(id==widgetId){
                    return true
                }
            }
            return false
        }

        /**
         * Reports whether an s or S occurs outside a pair of single quotes. For "hh:mm:ss" it
         * returns true at the first s. For "h 'sec'" the opening quote sets the count to 1, the
         * letters inside are skipped, and the closing quote makes 2 and resets it, so the result
         * is false. An unmatched quote hides the rest of the string: "a's" returns false.
         */
        private fun containsUnquotedS(value: String): Boolean {
            var quoteCount = 0

            for (c in value) {
                if (c == '\'') {
                    quoteCount++
                }
                if (quoteCount == 1) {
                    continue
                }
                if (quoteCount == 2) {
                    quoteCount = 0
                    continue
                }
                if (c == 's' || c == 'S') {
                    return true
                }
            }

            return false
        }

        /**
         * Removes the first element equal to widgetId. The return right after the removal keeps
         * the loop, whose range was fixed at the old size, from indexing past the shortened list.
         */
        private fun removeWidgetId(widgetId:Int):Boolean{
            for(index in 0 until widgetIdList!!.size){
                if(widgetIdList!![index]==widgetId){
                    widgetIdList!!.remove(widgetIdList!![index])
                    return true
                }
            }
            return false
        }

        /**
         * The stale ids are collected first and removed afterwards, so widgetIdList is not changed
         * while filter iterates it. For example, stored [5, 9, -2] and incoming [5, -2] give stale
         * [9], and the method returns true.
         */
        private fun removeStaleIds(appWidgetIds:IntArray):Boolean{
            var removed = false
            val staleIds = widgetIdList!!.filter { stored ->
                appWidgetIds.none { it == stored }
            }
            for(id in staleIds){
                if(removeWidgetId(id!!)){
                    removed = true
                }
            }
            return removed
        }

        /**
         * Main drawing pass. It updates the known ids, rebuilds every cached view when tapPending
         * is set or the ids have changed, and then replays the cache to the widget manager. With
         * unchanged ids and tapPending false, nothing is rebuilt, and only refreshWidget's
         * background update changes what is shown.
         */
        fun updateAllWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
        ) {
            if(running){
                return
            }
            running=true
            // With tapPending set, the id list starts empty, so every incoming id counts as new.
            if(widgetIdList==null){
                widgetIdList=ArrayList()
            }
            else if(tapPending){
                widgetIdList=ArrayList()
            }
            if(bitmapList==null){
                bitmapList=ArrayList()
            }
            else if(tapPending){
                bitmapList=ArrayList()
            }
            // remoteViewsList survives across calls and is cleared only inside the rebuild, so a
            // pass without a rebuild replays the previous entries.
            if(remoteViewsList==null){
                remoteViewsList=ArrayList()
            }
            var idList = ArrayList<Int>()
            for(i in appWidgetIds){
                idList.add(i)
            }
            // -2 stands for the status bar views
            idList.add(-2)
            // For example, ids [12, 15] become [12, 15, -2]. Because -2 is also stored in
            // widgetIdList, it does not count as new on every call.
            var widgetIds = idList.toIntArray()
            // Either a removed id or an added id forces a rebuild.
            if (removeStaleIds(widgetIds)){
                tapPending=true
            }
            for (i in widgetIds) {
                if (addWidgetId(i)) {
                    tapPending = true;
                }
            }


            if(tapPending){
                try
                {
                    clearBitmaps()
                    if(!alwaysdata.isSettingsLoaded()) {
                        alwaysdata.loadSettings(context)
                    }

                    remoteViewsList!!.clear()
                    // The locked or unlocked style is chosen from the keyguard state:
                    // isKeyguardLocked on API 28 and later, inKeyguardRestrictedInputMode before
                    // that. The style only affects the -2 layout.
                    var keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

                    var style:Int

                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                        style=if(keyguardManager.isKeyguardLocked) {
                            alwaysdata.getSettings().getLockedStyle()
                        }
                        else{
                            alwaysdata.getSettings().getUnlockedStyle()
                        }
                    }
                    else{
                        style=if(keyguardManager.inKeyguardRestrictedInputMode()) {
                            alwaysdata.getSettings().getLockedStyle()
                        }
                        else{
                            alwaysdata.getSettings().getUnlockedStyle()
                        }
                    }
                    for (i in widgetIds) {
                        var remoteViews:RemoteViews
                        if(i==-2){
                            // Styles 0 to 7 each pick their own status-bar layout, and any other
                            // value, for example 9, falls back to the statusbar3 layout.
                            when(style){
                                0 -> remoteViews = RemoteViews("com.zenvevik.alwaysdata", R.layout.hellowidget_layout_statusbar)
                                1 -> remoteViews = RemoteViews("com.zenvevik.alwaysdata", R.layout.hellowidget_layout_statusbar1)
                                2 -> remoteViews = RemoteViews("com.zenvevik.alwaysdata", R.layout.hellowidget_layout_statusbar2)
                                3 -> remoteViews = RemoteViews("com.zenvevik.alwaysdata", R.layout.hellowidget_layout_statusbar3)
                                4 -> remoteViews = RemoteViews("com.zenvevik.alwaysdata", R.layout.hellowidget_layout_statusbar4)
                                5 -> remoteViews = RemoteViews("com.zenvevik.alwaysdata", R.layout.hellowidget_layout_statusbar5)
                                6 -> remoteViews = RemoteViews("com.zenvevik.alwaysdata", R.layout.hellowidget_layout_statusbar6)
                                7 -> remoteViews = RemoteViews("com.zenvevik.alwaysdata", R.layout.hellowidget_layout_statusbar7)
                                else -> remoteViews = RemoteViews("com.zenvevik.alwaysdata", R.layout.hellowidget_layout_statusbar3)
                            }
                        }
                        else{
                            remoteViews = RemoteViews("com.zenvevik.alwaysdata", R.layout.hellowidget_layout1)
                        }
                        remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                        remoteViews.setInt(R.id.widgetlayoutbg,"setBackgroundResource",android.R.color.transparent)
                        remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,null)
                        // An empty background setting gives -2 the configured icons and gives real
                        // widgets the launcher icon. A non-empty setting gives -2 the bundled
                        // status icons and gives real widgets the okbg1.png file.
                        if(alwaysdata.getSettings().getBackgroundImage()=="") {
                            if (i == -2) {
                                // The status layout has three image slots: widgetlayoutbg for the
                                // status or airplane icon, widgetlayoutbg1 for the power or lock
                                // image, and widgetlayoutbg3 for the hands indicator. All three
                                // are cleared before they are filled.
                                remoteViews.setInt(R.id.widgetlayoutbg1, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                                remoteViews.setInt(R.id.widgetlayoutbg1,"setBackgroundResource",android.R.color.transparent)
                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg1,null)
                                remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                                remoteViews.setInt(R.id.widgetlayoutbg,"setBackgroundResource",android.R.color.transparent)
                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,null)
                                remoteViews.setInt(R.id.widgetlayoutbg3, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                                remoteViews.setInt(R.id.widgetlayoutbg3,"setBackgroundResource",android.R.color.transparent)
                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg3,null)

                                // Entries 88 to 91 of the colour array are the icon's alpha, red,
                                // green and blue, and entries 92 to 95 are the backdrop's.
                                var iconAlpha = alwaysdata.getSettings().getColors()[88].toInt()
                                var iconRed = alwaysdata.getSettings().getColors()[89].toInt()
                                var iconGreen = alwaysdata.getSettings().getColors()[90].toInt()
                                var iconBlue = alwaysdata.getSettings().getColors()[91].toInt()

                                var backAlpha = alwaysdata.getSettings().getColors()[92].toInt()
                                var backRed = alwaysdata.getSettings().getColors()[93].toInt()
                                var backGreen = alwaysdata.getSettings().getColors()[94].toInt()
                                var backBlue = alwaysdata.getSettings().getColors()[95].toInt()

                                val iconColor = Color.argb(iconAlpha, iconRed, iconGreen, iconBlue)
                                val backColor = Color.argb(backAlpha, backRed, backGreen, backBlue)

                                // The test matches only an opaque black icon on a white back
                                // colour of any alpha. Stock icons are used then, and tinted
                                // composites otherwise.
                                if((iconColor==Color.BLACK)&&(Color.argb(255, backRed, backGreen, backBlue)==Color.WHITE)){
                                    // For example, icon values (255, 0, 0, 0) with back values
                                    // (128, 255, 255, 255) take this path of untinted stock
                                    // images; an icon alpha of 200 takes the tinted path below. In
                                    // airplane mode getAirIcon selects the image: -2 is the
                                    // bundled image, -1 is the okmouse2.png file with the bundled
                                    // image as fallback, and any other value is used as an alarm
                                    // id.
                                    if(OnLock_Service.isAirplaneMode()){
                                        when(alwaysdata.getSettings().getAirIcon()){
                                            -2->{
                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                                    BitmapFactory.decodeResource(context.resources,R.drawable.statusair))
                                            }
                                            -1->{
                                                var bmp:Bitmap?
                                                var file = File(OnLock_Service.getContext()!!.filesDir.toString(), "okmouse2.png")

                                                if (file.exists()) {
                                                    bmp = BitmapFactory.decodeFile(file.absolutePath)
                                                }
                                                else{
                                                    bmp = BitmapFactory.decodeResource(context.resources, R.drawable.statusair)
                                                }
                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                                    bmp)
                                            }
                                            else->{
                                                // The setting value becomes the id of an alarm
                                                // record. When loadAlarm finds the record, its value
                                                // is drawn by createAlarmBitmap; when it does not,
                                                // the bundled airplane image is shown.
                                                val alarm = alwaysdata.eAlarm()
                                                alarm.setId(alwaysdata.getSettings().getAirIcon())
                                                var isAlarm = alwaysdata.loadAlarm(OnLock_Service.getContext()!!, alarm)
                                                var bitmap:Bitmap?

                                                if(isAlarm){
                                                    bitmap = OnLock_Service.createAlarmBitmap(OnLock_Service.getContext()!!,
                                                        alarm, alarm.getValue())
                                                }
                                                else{
                                                    bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.statusair)
                                                }

                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                                    bitmap)
                                            }
                                        }
                                    }
                                    else{
                                        // Outside airplane mode the setting depends on
                                        // isStatusActive: getStatusIcon when active and
                                        // getStatusIcon1 otherwise. It uses the same -2, -1 and
                                        // alarm-id scheme, with okmouse.png or okmouse1.png and
                                        // the status or status1 fallbacks.
                                        when(if(OnLock_Service.isStatusActive()) {
                                            alwaysdata.getSettings().getStatusIcon()
                                        }
                                        else{
                                            alwaysdata.getSettings().getStatusIcon1()
                                        }){
                                            -2->{
                                                if(OnLock_Service.isStatusActive()) {
                                                    remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                                        BitmapFactory.decodeResource(context.resources, R.drawable.status))
                                                }
                                                else{
                                                    remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                                        BitmapFactory.decodeResource(context.resources,R.drawable.status1))
                                                }
                                            }
                                            -1->{
                                                var bmp:Bitmap?
                                                var file: File
                                                file = if(OnLock_Service.isStatusActive()) {
                                                    File(OnLock_Service.getContext()!!.filesDir.toString(), "okmouse.png")
                                                }
                                                else{
                                                    File(OnLock_Service.getContext()!!.filesDir.toString(), "okmouse1.png")
                                                }
                                                if (file.exists()) {
                                                    bmp = BitmapFactory.decodeFile(file.absolutePath)
                                                }
                                                else{
                                                    if(OnLock_Service.isStatusActive()) {
                                                        bmp = BitmapFactory.decodeResource(context.resources, R.drawable.status)
                                                    }
                                                    else{
                                                        bmp = BitmapFactory.decodeResource(context.resources, R.drawable.status1)
                                                    }
                                                }
                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                                    bmp)
                                            }
                                            else->{
                                                val alarm = alwaysdata.eAlarm()
                                                alarm.setId(if(OnLock_Service.isStatusActive()) {
                                                    alwaysdata.getSettings().getStatusIcon()
                                                }
                                                else{
                                                    alwaysdata.getSettings().getStatusIcon1()
                                                })
                                                var isAlarm = alwaysdata.loadAlarm(OnLock_Service.getContext()!!, alarm)
                                                var bitmap:Bitmap?

                                                if(isAlarm){
                                                    bitmap = OnLock_Service.createAlarmBitmap(OnLock_Service.getContext()!!,
                                                        alarm, alarm.getValue())
                                                }
                                                else{
                                                    if(OnLock_Service.isStatusActive()) {
                                                        bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.status)
                                                    }
                                                    else{
                                                        bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.status1)
                                                    }
                                                }

                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                                    bitmap)
                                            }
                                        }
                                    }

                                    // The power slot shows the lockbt image, and the hands slot
                                    // shows checkx while the hands are visible and checko
                                    // otherwise.
                                    remoteViews.setImageViewBitmap(R.id.widgetlayoutbg1,
                                        BitmapFactory.decodeResource(context.resources, R.drawable.lockbt))
                                    remoteViews.setImageViewBitmap(R.id.widgetlayoutbg3,
                                        if(OnLock_Service.isHandsVisible()){
                                            BitmapFactory.decodeResource(context.resources,R.drawable.checkx)
                                        }
                                        else{
                                            BitmapFactory.decodeResource(context.resources,R.drawable.checko)
                                        }
                                    )
                                }
                                else{
                                    // A SRC_IN colour filter repaints each drawn pixel in the
                                    // filter colour and keeps the bitmap's alpha, so a glyph takes
                                    // the icon colour and a backdrop takes the back colour.
                                    // halfAlphaColor keeps the icon's RGB with the alpha halved by
                                    // integer division, so 255 becomes 127.
                                    val paint = Paint()
                                    val paint1 = Paint()
                                    val paint2 = Paint()
                                    val halfAlphaColor = Color.argb(iconAlpha / 2, iconRed, iconGreen, iconBlue)
                                    paint.setColorFilter(PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN))
                                    paint1.setColorFilter(PorterDuffColorFilter(halfAlphaColor, PorterDuff.Mode.SRC_IN))
                                    paint2.setColorFilter(PorterDuffColorFilter(backColor, PorterDuff.Mode.SRC_IN))
                                    // Each tinted image is drawn as a back-coloured colorBitmap
                                    // plate with the icon-coloured glyph on top, both at the
                                    // origin. The canvas takes the glyph's size, so any part of
                                    // the plate beyond it is cut off.
                                    val colorBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.statusbtcolor)

                                    if(OnLock_Service.isAirplaneMode()){
                                        when(alwaysdata.getSettings().getAirIcon()){
                                            -2->{
                                                var bg = BitmapFactory.decodeResource(context.resources, R.drawable.statusair_)
                                                var bm = Bitmap.createBitmap(bg.width, bg.height, Bitmap.Config.ARGB_8888)
                                                var canvas = Canvas(bm);
                                                canvas.drawBitmap(colorBitmap, 0f, 0f, paint2)
                                                canvas.drawBitmap(bg, 0f, 0f, paint)
                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                                    bm)
                                            }
                                            -1->{
                                                // In the tinted path only the bundled -2 images are
                                                // recoloured. The -1 user file and the alarm bitmaps
                                                // are used exactly as in the stock path.
                                                var bmp:Bitmap?
                                                var file = File(OnLock_Service.getContext()!!.filesDir.toString(), "okmouse2.png")

                                                if (file.exists()) {
                                                    bmp = BitmapFactory.decodeFile(file.absolutePath)
                                                }
                                                else{
                                                    bmp = BitmapFactory.decodeResource(context.resources, R.drawable.statusair)
                                                }
                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                                    bmp)
                                            }
                                            else->{
                                                val alarm = alwaysdata.eAlarm()
                                                alarm.setId(alwaysdata.getSettings().getAirIcon())
                                                var isAlarm = alwaysdata.loadAlarm(OnLock_Service.getContext()!!, alarm)
                                                var bitmap:Bitmap?

                                                if(isAlarm){
                                                    bitmap = OnLock_Service.createAlarmBitmap(OnLock_Service.getContext()!!,
                                                        alarm, alarm.getValue())
                                                }
                                                else{
                                                    bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.statusair)
                                                }

                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                                    bitmap)
                                            }
                                        }
                                    }
                                    else{
                                        when(if(OnLock_Service.isStatusActive()) {
                                            alwaysdata.getSettings().getStatusIcon()
                                        }
                                        else{
                                            alwaysdata.getSettings().getStatusIcon1()
                                        }){
                                            -2->{
                                                // The tinted status glyph is status_ when active and
                                                // status1_ otherwise, composed the same way as the
                                                // airplane glyph.
                                                var bm:Bitmap
                                                if(OnLock_Service.isStatusActive()) {
                                                    var bg = BitmapFactory.decodeResource(context.resources, R.drawable.status_)
                                                    bm = Bitmap.createBitmap(bg.width, bg.height, Bitmap.Config.ARGB_8888)
                                                    var canvas = Canvas(bm);
                                                    canvas.drawBitmap(colorBitmap, 0f, 0f, paint2)
                                                    canvas.drawBitmap(bg, 0f, 0f, paint)
                                                }
                                                else{
                                                    var bg = BitmapFactory.decodeResource(context.resources, R.drawable.status1_)
                                                    bm = Bitmap.createBitmap(bg.width, bg.height, Bitmap.Config.ARGB_8888)
                                                    var canvas = Canvas(bm);
                                                    canvas.drawBitmap(colorBitmap, 0f, 0f, paint2)
                                                    canvas.drawBitmap(bg, 0f, 0f, paint)
                                                }
                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                                    bm)
                                            }
                                            -1->{
                                                var bmp:Bitmap?
                                                var file: File
                                                file = if(OnLock_Service.isStatusActive()) {
                                                    File(OnLock_Service.getContext()!!.filesDir.toString(), "okmouse.png")
                                                }
                                                else{
                                                    File(OnLock_Service.getContext()!!.filesDir.toString(), "okmouse1.png")
                                                }
                                                if (file.exists()) {
                                                    bmp = BitmapFactory.decodeFile(file.absolutePath)
                                                }
                                                else{
                                                    if(OnLock_Service.isStatusActive()) {
                                                        bmp = BitmapFactory.decodeResource(context.resources, R.drawable.status)
                                                    }
                                                    else{
                                                        bmp = BitmapFactory.decodeResource(context.resources, R.drawable.status1)
                                                    }
                                                }
                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                                    bmp)
                                            }
                                            else->{
                                                val alarm = alwaysdata.eAlarm()
                                                alarm.setId(if(OnLock_Service.isStatusActive()) {
                                                    alwaysdata.getSettings().getStatusIcon()
                                                }
                                                else{
                                                    alwaysdata.getSettings().getStatusIcon1()
                                                })
                                                var isAlarm = alwaysdata.loadAlarm(OnLock_Service.getContext()!!, alarm)
                                                var bitmap:Bitmap?

                                                if(isAlarm){
                                                    bitmap = OnLock_Service.createAlarmBitmap(OnLock_Service.getContext()!!,
                                                        alarm, alarm.getValue())
                                                }
                                                else{
                                                    if(OnLock_Service.isStatusActive()) {
                                                        bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.status)
                                                    }
                                                    else{
                                                        bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.status1)
                                                    }
                                                }

                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                                    bitmap)
                                            }
                                        }
                                    }

                                    // The power glyph is composed the same way, a back-coloured
                                    // plate under an icon-coloured glyph, and fills the
                                    // widgetlayoutbg1 slot.
                                    var power = BitmapFactory.decodeResource(context.resources, R.drawable.power_)
                                    var powerBm = Bitmap.createBitmap(power.width, power.height, Bitmap.Config.ARGB_8888)
                                    var powerCanvas = Canvas(powerBm);
                                    powerCanvas.drawBitmap(colorBitmap, 0f, 0f, paint2)
                                    powerCanvas.drawBitmap(power, 0f, 0f, paint)
                                    remoteViews.setImageViewBitmap(R.id.widgetlayoutbg1,
                                        powerBm)

                                    // Here the order is reversed: the glyph is drawn first in the
                                    // icon colour, and the _1 layer goes on top in the back
                                    // colour, covering the glyph wherever the two overlap.
                                    var bm:Bitmap
                                    if(OnLock_Service.isHandsVisible()){
                                        var bg = BitmapFactory.decodeResource(context.resources, R.drawable.checkxstatus)
                                        var bg1 = BitmapFactory.decodeResource(context.resources, R.drawable.checkxstatus_1)

                                        bm = Bitmap.createBitmap(bg.width, bg.height, Bitmap.Config.ARGB_8888)
                                        var canvas = Canvas(bm);

                                        canvas.drawBitmap(bg, 0f, 0f, paint)
                                        canvas.drawBitmap(bg1, 0f, 0f, paint2)
                                    }
                                    else{
                                        var bg = BitmapFactory.decodeResource(context.resources, R.drawable.checkostatus)
                                        var bg1 = BitmapFactory.decodeResource(context.resources, R.drawable.checkostatus_1)

                                        bm = Bitmap.createBitmap(bg.width, bg.height, Bitmap.Config.ARGB_8888)
                                        var canvas = Canvas(bm);

                                        canvas.drawBitmap(bg, 0f, 0f, paint)
                                        canvas.drawBitmap(bg1, 0f, 0f, paint2)
                                    }
                                    remoteViews.setImageViewBitmap(R.id.widgetlayoutbg3,
                                        bm)
                                }
                            }
                            else{
                                // A real widget with no background image configured shows the
                                // launcher icon.
                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                    BitmapFactory.decodeResource(context.resources,R.mipmap.ic_launcher))
                            }
                        }
                        else{
                            // With a background image configured, -2 gets the untinted bundled
                            // status images, and the icon colour settings at 88 to 95 are not
                            // read.
                            if (i == -2) {
                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,
                                    if(OnLock_Service.isStatusActive()) {
                                                BitmapFactory.decodeResource(context.resources,R.drawable.status)
                                            }
                                            else{
                                                BitmapFactory.decodeResource(context.resources,R.drawable.status1)
                                            }
                                )
                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg1,
                                    BitmapFactory.decodeResource(context.resources,R.drawable.lockbt))
                            remoteViews.setImageViewBitmap(R.id.widgetlayoutbg3,if(OnLock_Service.isHandsVisible()){
                                BitmapFactory.decodeResource(context.resources,R.drawable.checkx)}
                                    else{
                                BitmapFactory.decodeResource(context.resources,R.drawable.checko)

                                    }
                                )              }
                            else{
                                // A real widget shows okbg1.png when the file exists; otherwise
                                // its background stays cleared.
                                var file = File(context.filesDir.toString(), "okbg1.png")
                                if (file.exists()) {
                                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                                    remoteViews.setImageViewBitmap(R.id.widgetlayoutbg,bitmap)
                                }
                            }
                        }
                        // The layout colour and the button state list follow the same colour rule
                        // as in updateWidgetFor, including the sum above 480 and the zero-alpha
                        // test.
                        remoteViews.setInt(R.id.widgetlayout, "setBackgroundColor", Color.argb(
                            alwaysdata.getSettings().getColors()[0].toInt(),
                            alwaysdata.getSettings().getColors()[1].toInt(),
                            alwaysdata.getSettings().getColors()[2].toInt(),
                            alwaysdata.getSettings().getColors()[3].toInt()))
                        if(((alwaysdata.getSettings().getColors()[1].toInt()+alwaysdata.getSettings().getColors()[2].toInt()+alwaysdata.getSettings().getColors()[3].toInt())>480.0)||(alwaysdata.getSettings().getColors()[0].toInt())==0) {
                            remoteViews.setInt(R.id.mybutton,"setBackgroundResource",R.drawable.imgbtn_states)
                        }
                        else{
                            remoteViews.setInt(R.id.mybutton,"setBackgroundResource",R.drawable.imgbtn_states1)
                        }

                        // Only -2 is below -1 here. The status views are stored in statusViews and
                        // get no click intents, while real widgets get the two tap intents.
                        if(i<-1){
                            statusViews = remoteViews
                        }
                        else{
                            var intent: Intent;
                            var piIntent:PendingIntent;

                            intent = Intent(context, ClockWidgetProvider::class.java)
                            intent.setAction("okopenthedoor"+i.toString())
                            intent.putExtra("viewId", R.id.widgetlayout)
                            // The id array in these extras includes -2, unlike the array that
                            // onReceive passes to updateWidgetFor.
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)

                            intent.putExtra("bButton",false)
                            piIntent = PendingIntent.getBroadcast(context, R.id.widgetlayout, intent, getPendingIntentFlags())
                            remoteViews.setOnClickPendingIntent(R.id.widgetlayout, piIntent)
                            intent = Intent(context, ClockWidgetProvider::class.java)

                            intent.setAction("okopenthedoor"+i.toString())
                            intent.putExtra("viewId", R.id.mybutton)
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
                            intent.putExtra("bButton",true)
                            // pendingintent means some intent which need to execute on click of widget
                            piIntent = PendingIntent.getBroadcast(context, R.id.mybutton, intent, getPendingIntentFlags())
                            // setting click event on button
                            remoteViews.setOnClickPendingIntent(R.id.mybutton, piIntent)
                        }
                        // Every id, -2 included, is cached, so the replay below sends -2 through
                        // updateAppWidget as well.
                        var ws = WidgetState()
                        ws.views = remoteViews
                        ws.widgetId=i
                        remoteViewsList!!.add(ws)
                    }}catch (ex:Exception){
                    // On failure tapPending stays set and running is cleared, and the method
                    // returns without a replay. The entries added before the failure are discarded
                    // when the next pass clears the list.
                    setTapPendingFlag(true);
                    running=false
                    return
                }
            }

           // The replay runs after a rebuild and also when nothing changed, in which case it
           // resends the previous entries.
           for(ws in remoteViewsList!!){
                refreshWidget(context,appWidgetManager,ws)
            }
            setTapPendingFlag(false)
            running=false
        }

        // Setting an alarm for daily task
        private fun scheduleDailyAlarm(context: Context) {
            // The same component and action that cancelAlarm rebuilds, so the two PendingIntents
            // match.
            var intent = Intent(context, ClockWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE;
            var ids =AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
            /*
            first run at 00:00:01 of the next day
            (today only when it is exactly midnight)
         */

            var calendar= Calendar.getInstance();

            var year=calendar.get(Calendar.YEAR);
            var month=calendar.get(Calendar.MONTH);
            var day=calendar.get(Calendar.DAY_OF_MONTH);
            // Seconds since midnight, so 14:30:05 gives 52205. Any time except exactly 00:00:00
            // moves the target to the next day.
            var nowSec=(calendar.get(Calendar.HOUR_OF_DAY)*60*60)+(calendar.get(Calendar.MINUTE)*60)+calendar.get(
                Calendar.SECOND);
            if(nowSec>=1){
                day++;
            }

            // Calendar is lenient by default, so day 32 of January becomes 1 February. This set
            // call does not reset the millisecond field, so the target keeps the current
            // milliseconds.
            calendar.set(year,month,day,0,0,1)
            val alarmManager = context
                .getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Request code 0 with FLAG_UPDATE_CURRENT refreshes the extras of the existing
            // PendingIntent, so the alarm carries the current id list.
            alarmIntent = PendingIntent.getBroadcast(
                context, 0,
                intent, getPendingIntentFlags()
            )
            // RTC_WAKEUP uses wall-clock time and wakes the device. From API 19 repeating alarms
            // are inexact, so the broadcast can arrive some time after 00:00:01.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,calendar.timeInMillis, AlarmManager.INTERVAL_DAY,alarmIntent)
        }

        /**
         * FLAG_UPDATE_CURRENT keeps a single PendingIntent for each matching intent and replaces
         * its extras. FLAG_IMMUTABLE exists from API 23, and apps that target API 31 or later must
         * state either immutable or mutable.
         */
        fun getPendingIntentFlags(): Int {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            }
            else{
                return PendingIntent.FLAG_UPDATE_CURRENT
            }
        }

        /**
         * The flag setters and getters below are plain writes and reads of the file-level
         * variables, with no locking; other classes use them to share state with this provider.
         */
        fun setTapPendingFlag(pending: Boolean) {
            tapPending = pending
        }

        fun setLockScreenPendingFlag(pending: Boolean) {
            lockScreenPending = pending
        }

        fun setClickHandledFlag(handled: Boolean) {
            clickHandled = handled
        }

        fun setBusyFlag(currentBusy: Boolean) {
            busy = currentBusy
        }

        fun setAlarmSetFlag(currentAlarmSet: Boolean) {
            alarmSet = currentAlarmSet
        }

        fun isAlarmSet(): Boolean = alarmSet

        /**
         * The next rebuild of the -2 entry overwrites whatever is set here.
         */
        fun setStatusViewsFor(views:RemoteViews){
            statusViews=views
        }

        fun getStatusViews(): RemoteViews?{
            return statusViews
        }

        fun isTapPending(): Boolean = tapPending

        fun isLockScreenPending(): Boolean = lockScreenPending

        fun isClickHandled(): Boolean = clickHandled

        fun isBusy(): Boolean = busy

        /**
         * Does nothing while the enabled setting is off. When tapPending is set, it starts the
         * service or asks a running one to refresh its widget, reloads the settings, clears busy,
         * sets clickHandled, and sets alarmSet from the alarm mode. It then updates the clock
         * hands and clears tapPending; context must be non-null.
         */
        fun refreshSettings(context: Context?, appWidgetManager:AppWidgetManager) {

            if(!alwaysdata.getSettings().isEnabled()){
                return
            }
            if (isTapPending()) {
                try
                {
                    if(!(OnLock_Service.isRunning())) {
                        startLockService(context!!,false)
                    }
                    else{
                        OnLock_Service.refreshWidget(false)
                    }
                    alwaysdata.loadSettings(context!!)
                    setBusyFlag(false)
                    setClickHandledFlag(true)
                    // alarmSet is true only when getAlarmMode returns 1; any other mode clears it.
                    setAlarmSetFlag(alwaysdata.getSettings().getAlarmMode()==1)
                    val show1Raw = alwaysdata.getSettings().getFirstFormat()
                    val show2Raw = alwaysdata.getSettings().getSecondFormat()
                    if (!isBusy()) {
                        val show1WithoutS = show1Raw.replace("s", "", ignoreCase = false)
                            .replace("S", "", ignoreCase = false)
                        val show2WithoutS = show2Raw.replace("s", "", ignoreCase = false)
                            .replace("S", "", ignoreCase = false)
                        show1WithoutS.trim { it <= ' ' }
                        show2WithoutS.trim { it <= ' ' }
                    } else if (!containsUnquotedS(show1Raw) && !containsUnquotedS(show2Raw)) {
                        setBusyFlag(false)
                    }
                }catch (ex:Exception){
                    // A failure returns before updateClockHands and leaves tapPending set, so the
                    // next call tries the whole refresh again.
                    setTapPendingFlag(true)
                    return;
                }
            }
            // Reached both after a refresh and when nothing was pending; only the exception path
            // returns before it.
            OnLock_Service.updateClockHands(context!!);
            setTapPendingFlag(false)
        }

        /**
         * Does nothing unless the service reports that it is running. The stop request is a start
         * intent with isend set to true, which the service reads.
         */
        fun stopLockService(context:Context) {
            if(!(OnLock_Service.isRunning())) {
                return
            }
            try {
                val intent1 = Intent(context, OnLock_Service::class.java)
                intent1.putExtra("isend", true)

                // ContextCompat.startForegroundService uses startForegroundService on API 26 and
                // later and startService before that. Any exception from the start is caught and
                // dropped without notice.
                ContextCompat.startForegroundService(context, intent1)
            }
            catch (exception: Exception) {
            }
        }

        /**
         * forceStart skips the running check, so a running service receives the start intent
         * again.
         */
        fun startLockService(context: Context,forceStart:Boolean) {
            // A non-forced call returns while the service is running. refreshSettings uses this
            // form after checking isRunning itself.
            if(!(forceStart)&&(OnLock_Service.isRunning())) {
                return
            }
            try {
                val intent1 = Intent(context, OnLock_Service::class.java)
                intent1.putExtra("isend", false)

                ContextCompat.startForegroundService(context, intent1)
            }
            catch (exception: Exception) {
            }
        }

        /**
         * Sends the bBack request to the service with isend false; the service decides what the
         * extra triggers.
         */
        fun goBackLockService(context: Context) {
            try {
                val intent1 = Intent(context, OnLock_Service::class.java)
                intent1.putExtra("isend", false)
                intent1.putExtra("bBack", true)
                ContextCompat.startForegroundService(context, intent1)
            }
            catch (exception: Exception) {
            }
        }

        /**
         * Settings are loaded first when missing. In that case the service's widget refresh is
         * also requested before the bBrightness intent, which carries afterClick as bAfterClick.
         */
        fun startBrightnessService(context: Context,afterClick:Boolean){
            if(!alwaysdata.isSettingsLoaded()){
                alwaysdata.loadSettings(context)
                OnLock_Service.refreshWidget(false)
            }
            try {
                var intent1 = Intent(context, OnLock_Service::class.java)
                intent1.putExtra("isend", false)
                intent1.putExtra("bBrightness", true)
                intent1.putExtra("bAfterClick", afterClick)
                ContextCompat.startForegroundService(context, intent1)
            }
            catch (exception: Exception) {
            }
        }

        /**
         * On API 31 and later the request goes to the service as bDissmiss. Before that, the
         * ACTION_CLOSE_SYSTEM_DIALOGS broadcast is sent directly; from API 31 the platform no
         * longer accepts that broadcast from most apps.
         */
        fun dismissLockScreen(context: Context){
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                try {
                    var intent1 = Intent(context, OnLock_Service::class.java)
                    intent1.putExtra("isend", false)
                    intent1.putExtra("bDissmiss", true)
                    ContextCompat.startForegroundService(context, intent1)
                }
                catch (exception: Exception) {
                }
            }
            else{
                val broadcast = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                context.sendBroadcast(broadcast)
            }
        }

        /**
         * Sends the bLockscreen request to the service with isend false.
         */
        fun lockScreen(context: Context) {
            try {
                val intent1 = Intent(context, OnLock_Service::class.java)
                intent1.putExtra("isend", false)
                intent1.putExtra("bLockscreen", true)

                ContextCompat.startForegroundService(context, intent1)
            }
            catch (exception: Exception) {
            }
        }

        /**
         * Each requestPermission variant sends one distinct boolean extra, bPermission through
         * bPermission3, and leaves isend unset.
         */
        fun requestPermission(context: Context,forceStart:Boolean){
            try {
                var intent1 = Intent(context, OnLock_Service::class.java)
                intent1.putExtra("bPermission", true)
                ContextCompat.startForegroundService(context, intent1)
            }
            catch (exception: Exception) {
            }
        }

        fun requestPermission1(context: Context,forceStart:Boolean){
            try {
                var intent1 = Intent(context, OnLock_Service::class.java)
                intent1.putExtra("bPermission1", true)
                ContextCompat.startForegroundService(context, intent1)
            }
            catch (exception: Exception) {
            }

        }


        fun requestPermission2(context: Context,forceStart:Boolean){
            try {
                var intent1 = Intent(context, OnLock_Service::class.java)
                intent1.putExtra("bPermission2", true)
                ContextCompat.startForegroundService(context, intent1)
            }
            catch (exception: Exception) {
            }
        }

        fun requestPermission3(context: Context,forceStart:Boolean){
            try {
                var intent1 = Intent(context, OnLock_Service::class.java)
                intent1.putExtra("bPermission3", true)
                ContextCompat.startForegroundService(context, intent1)
            }
            catch (exception: Exception) {
            }
        }

        /**
         * Sends the bPowermenu request to the service with isend false.
         */
        fun showPowerMenu(context: Context){
            try {
                var intent1 = Intent(context, OnLock_Service::class.java)
                intent1.putExtra("isend", false)
                intent1.putExtra("bPowermenu", true)
                ContextCompat.startForegroundService(context, intent1)
            }
            catch (exception: Exception) {
            }
        }
    }
}
