/*
 * Drives the lock activity under Robolectric for each unlock mode. Each test saves the mode and a
 * two-digit password, reloads the settings and builds the activity. It then taps the root layout
 * and presses keypad buttons found in the latest dialog's view tree. The checks cover one tap
 * unlocking in mode 0 and two in mode 1. Home unlocks except in password mode, which schedules a
 * wake-up alarm instead, and the keypad accepts only the saved password.
 */
package com.zenvevik.alwaysdata

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CAlwaysclockFullscreenTest {

    private fun lockScreen(unlockMode: Int): CAlwaysclockFullscreen {
        val context = RuntimeEnvironment.getApplication()
        // Written before loadSettings so the activity built next sees this mode and password.
        context.getSharedPreferences("alwaysdata", Context.MODE_PRIVATE).edit()
            .putInt("unlockmode", unlockMode)
            .putString("password", "12")
            .commit()
        alwaysdata.loadSettings(context)
        return Robolectric.buildActivity(CAlwaysclockFullscreen::class.java).setup().get()
    }

    private fun tap() {
        // A single ACTION_DOWN at (1, 1) counts as one tap; no ACTION_UP is sent.
        CAlwaysclockFullscreen.getRootLayout()!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    }

    /**
     * Flattens the dialog's view tree depth first, root included, so any button or text in it can
     * be found.
     */
    private fun dialogViews(root: View = ShadowDialog.getLatestDialog().window!!.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { dialogViews(root.getChildAt(it)) } else emptyList()

    private fun key(label: String): Button =
        dialogViews().filterIsInstance<Button>().first { it.text.toString() == label }

    private fun shows(text: String): Boolean =
        dialogViews().filterIsInstance<TextView>().any { it.text.toString() == text }

    @Test
    fun oneTapUnlocksInModeZero() {
        val activity = lockScreen(0)
        tap()
        assertTrue(activity.isFinishing)
        assertFalse(CAlwaysclockFullscreen.isLocked())
        assertFalse(ClockWidgetProvider.isLockScreenPending())
    }

    @Test
    fun aDoubleTapUnlocksInModeOne() {
        val activity = lockScreen(1)
        tap()
        assertFalse(activity.isFinishing)
        tap()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun homeUnlocksButInPasswordModeSchedulesTheReturn() {
        val home = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey")
        val passwordLock = lockScreen(2)
        passwordLock.sendBroadcast(home)
        // Idling the main looper delivers the broadcast before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(passwordLock.isFinishing)
        val alarm = shadowOf(passwordLock.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertTrue(alarm.isAllowWhileIdle)
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)

        val tapLock = lockScreen(0)
        tapLock.sendBroadcast(home)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tapLock.isFinishing)
    }

    @Test
    fun thePasswordKeypadUnlocksOnlyWithTheSavedPassword() {
        val activity = lockScreen(2)
        // In mode 2 the two taps open the keypad dialog instead of unlocking.
        tap()
        tap()
        assertFalse(activity.isFinishing)
        val field = dialogViews().filterIsInstance<EditText>().single()
        assertEquals(10, (0..9).count { digit -> dialogViews().any { it is Button && it.text.toString() == digit.toString() } })

        key(activity.getString(android.R.string.ok)).performClick()
        // OK with an empty field reports the password as too short.
        assertTrue(shows(activity.getString(R.string.Passwordtooshort)))

        key("9").performClick()
        assertEquals("9", field.text.toString())
        key(activity.getString(android.R.string.ok)).performClick()
        assertTrue(shows(activity.getString(R.string.Thepasswordisincorrect)))
        // A wrong entry clears the field, so the next try starts empty.
        assertEquals("", field.text.toString())
        assertFalse(activity.isFinishing)

        val dialog = ShadowDialog.getLatestDialog()
        // Back replaces the keypad with a new dialog and keeps the lock; the keys below are found
        // in that new dialog.
        activity.onBackPressed()
        assertNotSame(dialog, ShadowDialog.getLatestDialog())
        assertFalse(activity.isFinishing)

        key("1").performClick()
        key("2").performClick()
        key(activity.getString(android.R.string.ok)).performClick()
        assertTrue(activity.isFinishing)
    }
}
