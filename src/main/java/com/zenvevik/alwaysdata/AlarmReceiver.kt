/*
 * Runs a repeating 70-second wakeup alarm while ClockWidgetProvider reports a pending lock screen.
 * scheduleAlarm arms or cancels it. Each firing reaches onReceive, which starts the lock service
 * and flags OnLock_Service while revibe is enabled, and otherwise cancels the alarm.
 */
package com.zenvevik.alwaysdata

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent!!.action
        // The branches that do not start the service call scheduleAlarm with false, so the alarm
        // cancels itself once the lock screen stops being pending or revibe is off.
        if (ClockWidgetProvider.isLockScreenPending()) {
            if (action != null && action == "com.zenvevik.alwaysdata.revibeservice") {
                alwaysdata.loadSettings(context)
                if (alwaysdata.getSettings().isRevibeEnabled()) {
                    ClockWidgetProvider.startLockService(context, true)
                    OnLock_Service.setAlarmTriggered(true)
                } else {
                    scheduleAlarm(context, false)
                }
            }
        } else {
            scheduleAlarm(context, false)
        }
    }

    companion object {
        fun scheduleAlarm(context: Context, start: Boolean) {
            try {
                val intent = Intent(context, AlarmReceiver::class.java)
                intent.action = "com.zenvevik.alwaysdata.revibeservice"
                val pi = PendingIntent.getBroadcast(context, 583, intent, ClockWidgetProvider.getPendingIntentFlags())
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
                if (start) {
                    if (ClockWidgetProvider.isLockScreenPending()) {
                        // The first firing is 70 s after now on the elapsed-time clock, then every
                        // 70 s; arming is skipped when no lock screen is pending.
                        alarmManager!!.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 70, 1000 * 70, pi)
                    }
                } else {
                    alarmManager!!.cancel(pi)
                }
            } catch (ee: Exception) {
            }
        }
    }
}
