/*
 * Shows a full-screen activity over the keyguard that stays up until the user dismisses it, in one
 * of three ways chosen at creation: a single touch, a double touch within 500 ms, or a numeric
 * password typed on an on-screen keypad in a dialog. onCreate picks the mode, registers a receiver
 * for ACTION_CLOSE_SYSTEM_DIALOGS, stores screen size and scale factors in OnLock_Service and
 * installs the touch handler. The unlock paths end in finishLock, which removes the receiver,
 * clears the companion flags, hands the lock back to OnLock_Service and finishes the activity.
 * While the screen is still locked, Home and Recents presses pull the task back to the front and
 * schedule a broadcast to AlarmReceiver. Companion fields are static, so other classes read them
 * through the getters.
 */
package com.zenvevik.alwaysdata

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.core.app.AlarmManagerCompat

import com.zenvevik.alwaysdata.alwaysdata.LayoutBuilder
import com.zenvevik.alwaysdata.alwaysdata.PasswordField

/**
 * Full-screen lock activity. Its unlock behaviour depends on state, and its lifetime is tied to
 * the static active flag in the companion.
 */
@SuppressLint("Registered")
class CAlwaysclockFullscreen : Activity() {

    /**
     * Holds one of the STATE_* constants. It starts as 1 (STATE_UNLOCK_DUMMY) and onCreate then
     * replaces it with the configured mode.
     */
    private var state: Int = 1
    private var overlayWidget: OverlayWidget? = null
    private var passwordField: PasswordField? = null
    private var dialog: Dialog? = null
    /**
     * Taken from the "fromfullscreen" extra. When true, onCreate skips setLocked(true), and both
     * Back and Home unlock regardless of state.
     */
    private var fromFullscreen: Boolean = false
    /**
     * Time of the previous touch, shared by both double-touch modes. Because it starts at 0, the
     * first touch always looks far apart and never unlocks on its own.
     */
    private var lastTapTime: Long = 0
    private var handler: Handler? = null

    /**
     * One eighth of the screen height, used as the base height in the password dialog. A 2560 px
     * tall screen gives 320.
     */
    private var unit: Int = 0

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A pending unlock overrides the saved setting and forces the double-touch mode.
        state = if (unlockPending) STATE_UNLOCK_DUMMY else alwaysdata.getSettings().getUnlockMode()

        startHomeKeyMonitor()
        active = true

        // Main-thread handler that showMessage uses to clear the message line later.
        handler = Handler()

        // Scale factors are relative to a 1440x2560 reference. For example, a 1080x1920 display
        // gives 0.75 for both.
        val displayMetrics = resources.displayMetrics
        OnLock_Service.setScreenWidth(displayMetrics.widthPixels)
        OnLock_Service.setScreenHeight(displayMetrics.heightPixels)
        OnLock_Service.setScreenScaleW(OnLock_Service.getScreenWidth() / 1440.0f)
        OnLock_Service.setScreenScaleH(OnLock_Service.getScreenHeight() / 2560.0f)

        unit = OnLock_Service.getScreenHeight().div(8)

        // setShowWhenLocked exists from API 27. Older releases get the same effect from the window
        // flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
        }
        else
            this.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

        // The screen is kept on only while an unlock is pending.
        if (unlockPending) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // The root layout is stored in the static field, so getRootLayout returns the layout of
        // the most recently created instance.
        rootLayout = FrameLayout(this)

        setContentView(rootLayout)

        // 해제 방식에 따라 한 번 터치, 두 번 터치 또는 비밀번호 입력으로 잠금 해제
        rootLayout?.setOnTouchListener { _, _ ->
            when (state) {
                // In locked mode, any touch unlocks at once.
                STATE_LOCKED -> {
                    setLocked(false)
                }
                // Two touches within 500 ms unlock. For example, touches at t=1000 and t=1300
                // differ by 300 and unlock; touches at 1000 and 1600 do not, and the later time
                // becomes the new reference.
                STATE_UNLOCK_DUMMY -> {
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastTapTime < 500) {
                        setLocked(false)
                    }
                    lastTapTime = currentTime
                }
                // Same 500 ms double-touch test, but here a match opens the password dialog
                // instead of unlocking.
                STATE_UNLOCK_PASSWORD -> {
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastTapTime < 500) {
                        showPasswordDialog()
                    }
                    lastTapTime = currentTime
                }
            }
            // Returning false leaves the touch event unconsumed.
            false
        }

        fromFullscreen = false

        // "fromservice" tells OnLock_Service to call show(false, true). "m_bFirstScreenOn" is kept
        // in the static field that the Recents handler checks.
        if (intent.extras != null) {
            if (intent.extras!!.getBoolean("fromservice")) {
                OnLock_Service.show(false, true)
            }
            fromFullscreen = intent.extras!!.getBoolean("fromfullscreen")
            firstScreenOn = intent.extras!!.getBoolean("m_bFirstScreenOn")
        }

        // A launch from the full-screen path leaves the static locked flag as it already was.
        if (!fromFullscreen)
            setLocked(true)
    }

    override fun onResume() {
        super.onResume()

        // When the keyguard is up or an unlock is pending, the service is told the lock is
        // showing, and show(false, true) is called again on each resume.
        val keyguard = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        if (keyguard.inKeyguardRestrictedInputMode() || unlockPending) {
            OnLock_Service.setLockShowing(true)
            OnLock_Service.show(false, true)
        }
    }

    /**
     * A screen destroyed without an unlock, e.g. on rotation, releases its home-key receiver.
     */
    override fun onDestroy() {
        homeKeyMonitor?.unregister()
        super.onDestroy()
    }

    /**
     * In password mode, Back reopens the dialog instead of leaving. Locked, double-touch or
     * full-screen launches unlock first and then run the default Back handling. Any other state
     * value ignores Back.
     */
    override fun onBackPressed() {
        if (state == STATE_UNLOCK_PASSWORD) {
            showPasswordDialog()
        } else if (fromFullscreen || state == STATE_LOCKED || state == STATE_UNLOCK_DUMMY) {
            setLocked(false)
            super.onBackPressed()
        }
    }

    /**
     * Writes the static flag. Passing true only records it; passing false also runs finishLock.
     */
    private fun setLocked(locked: Boolean) {
        Companion.locked = locked
        if(!locked)
            finishLock()
    }

    /**
     * The active check makes repeat calls do nothing. For example, onBackPressed reaches here via
     * setLocked(false) and then calls super, but the teardown runs only once.
     */
    private fun finishLock() {
        if (active) {
            // The monitor is unregistered and dropped, so a later startHomeKeyMonitor would build
            // a new one.
            homeKeyMonitor?.unregister()
            homeKeyMonitor = null
            active = false
            unlockPending = false
            OnLock_Service.setLockShowing(false)
            OnLock_Service.setLockRequested(false)
            // Any companion dummy activity still open is finished and its static reference
            // cleared.
            if (CAlwaysclockFullscreenDummy.instance != null) {
                CAlwaysclockFullscreenDummy.instance!!.finish()
                CAlwaysclockFullscreenDummy.instance = null
            }
            // The order is: mark full screen closed, stop and reset the service lock, set its
            // start time to now, hide its lock layout, then ask it to show and update state.
            // finish() runs last.
            alwaysdata.setFullscreenShowing(false)
            alwaysdata.onFullscreenClosed(this)
            OnLock_Service.stopLock(this)
            OnLock_Service.resetLock(this)
            OnLock_Service.setStartTime(System.currentTimeMillis())
            OnLock_Service.getLockLayout()?.visibility = View.INVISIBLE
            OnLock_Service.show(true,true)
            OnLock_Service.updateState()
            finish()
        }
    }

    /**
     * Created lazily by startHomeKeyMonitor and set to null in finishLock.
     */
    private var homeKeyMonitor: HomeKeyMonitor? = null

    /**
     * Builds the monitor only once, but calls register on every invocation.
     */
    private fun startHomeKeyMonitor() {
        if (homeKeyMonitor == null) {
            homeKeyMonitor = HomeKeyMonitor()
            homeKeyMonitor?.setListener(object : HomeKeyListener {
                override fun onHomeKeyPressed() {
                    // Home keeps the screen only outside the full-screen path, and only in modes
                    // other than locked and double-touch, which in practice means password mode.
                    // In locked or double-touch mode, or on the full-screen path, Home unlocks
                    // instead.
                    if(!fromFullscreen && state != STATE_LOCKED && state != STATE_UNLOCK_DUMMY) {
                        if(locked) {
                            // Schedules a broadcast 5 s ahead with request code 1, then brings the
                            // task back to the front three times in a row.
                            scheduleAlarm(5000,1)
                            (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(taskId, 0)
                            (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(taskId, 0)
                            (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(taskId, 0)
                        }
                    }
                    else
                        setLocked(false)
                }

                // Recents is checked only against the locked flag, not against state. If locked,
                // it schedules an alarm with request code 2, calls moveTaskToFront four times, and
                // repeats the call after 100, 500 and 1000 ms.
                override fun onRecentAppsPressed() {
                    if(locked) {
                        scheduleAlarm(5000,2)
                        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(taskId, 0)
                        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(taskId, 0)
                        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(taskId, 0)
                        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(taskId, 0)
                        Handler(Looper.getMainLooper()).postDelayed({
                            (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(taskId, 0)
                        }, 100)
                        Handler(Looper.getMainLooper()).postDelayed({
                            (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(taskId, 0)
                        }, 500)
                        Handler(Looper.getMainLooper()).postDelayed({
                            (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(taskId, 0)
                        }, 1000)
                    }
                    // On the first screen-on, Recents also tears the lock down directly, skipping
                    // the static locked flag.
                    if(firstScreenOn)
                        finishLock()
                }

            })
        }
        // register swallows any exception. Once unregister has cleared the receiver, register does
        // nothing until setListener builds a new one.
        homeKeyMonitor?.register()
    }

    /**
     * requestCode is both the extra and the PendingIntent request code. Home (1) and recents
     * (2) therefore get separate PendingIntents that don't match each other. interval is in
     * milliseconds from now.
     */
    private fun scheduleAlarm(interval: Int,requestCode:Int) {
        // The action string is combined with an explicit component, so the broadcast goes only to
        // AlarmReceiver.
        val intent = Intent("com.zenvevik.alwaysdata.gogogohomekey")
        intent.setClass(this, AlarmReceiver::class.java)
        intent.putExtra("requestCode",requestCode)

        // The request code and intent match across presses. Scheduling again with the same
        // PendingIntent makes AlarmManager drop the earlier alarm, so repeated presses within 5 s
        // move the trigger later instead of stacking.
        val pendingIntent = PendingIntent.getBroadcast(this, requestCode,intent, ClockWidgetProvider.getPendingIntentFlags())

        // The trigger is wall-clock time plus interval. For example, now + 5000 ms.
        setAlarm(this,pendingIntent,System.currentTimeMillis() + interval)
    }

    /**
     * Builds and shows the password dialog: a title, a message line, a masked field, a scrollable
     * numeric keypad and a Cancel/OK row. It also hides the service lock layout while the dialog
     * is open. Each call builds a new dialog and replaces the dialog field.
     */
    private fun showPasswordDialog() {
        val builder = AlertDialog.Builder(this, alwaysdata.getDialogTheme())
        val titleLayout = LayoutBuilder(this)
        titleLayout.initLayout()
        titleLayout.setOrientation(LinearLayout.VERTICAL)

        // Title widget; its text is set to the "password" string just before the dialog is shown.
        val titleText = OverlayWidget(this)
        titleLayout.addWidget( titleText, alwaysdata.makeLayoutParams(unit, 1,
            (OnLock_Service.getScreenWidth()*0.6).toInt()
        ))

        val dialogContent = LayoutBuilder(this)
        dialogContent.setOrientation(LinearLayout.VERTICAL)
        dialogContent.initLayout()

        val scrollView = ScrollView(this)

        val scrollContentLayout = LayoutBuilder(this)

        scrollContentLayout.initLayout()
        scrollContentLayout.setOrientation(LinearLayout.VERTICAL)

        scrollView.addView(scrollContentLayout.getFrame(),
            alwaysdata.makeLayoutParams(0,
                1, OnLock_Service.getScreenWidth()))

        val messageLayout = LayoutBuilder(this)
        messageLayout.initLayout()
        messageLayout.setOrientation(LinearLayout.HORIZONTAL)

        // Message line for showMessage. It is recreated for each dialog, so messages and clears
        // target the latest one.
        overlayWidget = OverlayWidget(this)
        overlayWidget?.setTextSize(14f)
        dialogContent.addWidget(
            overlayWidget!!,
            alwaysdata.makeLayoutParams(unit/2, 0,
                (OnLock_Service.getScreenWidth()*0.6).toInt()
            )
        )

        // Masked text input. The field is disabled, so digits arrive only from the keypad handlers
        // below, which call setText.
        passwordField = PasswordField(this)
        passwordField?.getEditText()?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passwordField?.getEditText()?.isEnabled = false
        passwordField?.getEditText()?.maxLines = 5
        passwordField?.getEditText()?.textSize = 17f

        messageLayout.getLinear()?.addView(passwordField?.getEditText(),
            alwaysdata.makeLayoutParams(unit/2, 1,
                (OnLock_Service.getScreenWidth()*0.6).toInt()
            ))

        dialogContent.addGroup(messageLayout,
            alwaysdata.makeLayoutParams(unit/2, 0,
                (OnLock_Service.getScreenWidth()*0.6).toInt()), true)

        // Button row: spacer, Cancel, spacer, OK, spacer.
        val buttonLayout = LayoutBuilder(this)
        buttonLayout.initLayout()
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL)

        val okButton = LayoutBuilder(this)
        okButton.initButton(1, 1)

        val cancelButton = LayoutBuilder(this)
        cancelButton.initButton(1, 1)

        okButton.getButton()?.setText(android.R.string.ok)
        cancelButton.getButton()?.setText(android.R.string.cancel)

        val space1 = LayoutBuilder(this)
        space1.initLayout()
        val space2 = LayoutBuilder(this)
        space2.initLayout()
        val space3 = LayoutBuilder(this)
        space3.initLayout()

        buttonLayout.addItem(space2, alwaysdata.makeLayoutParams((OnLock_Service.getScreenHeight()*0.1).toInt(), 1, (OnLock_Service.getScreenWidth()*0.01).toInt()))
        buttonLayout.addItem(cancelButton, alwaysdata.makeLayoutParams((unit*0.7).toInt(), 1, (OnLock_Service.getScreenWidth()*0.15).toInt()))
        buttonLayout.getLinear()?.addView(space1.getFrame(), alwaysdata.makeLayoutParams((unit*0.7).toInt(), 1, (OnLock_Service.getScreenWidth()*0.01).toInt()))
        buttonLayout.addItem(okButton, alwaysdata.makeLayoutParams((unit*0.7).toInt(), 1, (OnLock_Service.getScreenWidth()*0.15).toInt()))
        buttonLayout.addItem(space3, alwaysdata.makeLayoutParams((OnLock_Service.getScreenHeight()*0.1).toInt(), 1, (OnLock_Service.getScreenWidth()*0.01).toInt()))

        val spaceFirstRow = LayoutBuilder(this)
        spaceFirstRow.initLayout()

        // The dialog body runs top to bottom: message line, password field row, top spacer,
        // scrolling keypad, bottom spacer, button row.
        dialogContent.addItem(spaceFirstRow, alwaysdata.makeLayoutParams((OnLock_Service.getScreenHeight()*0.02).toInt(),0,OnLock_Service.getScreenWidth()))
        dialogContent.getLinear()?.addView(scrollView,
            alwaysdata.makeLayoutParams(0,
                1,OnLock_Service.getScreenWidth()))

        val spaceBottom = LayoutBuilder(this)
        spaceBottom.initLayout()
        dialogContent.addItem(spaceBottom, alwaysdata.makeLayoutParams((OnLock_Service.getScreenHeight()*0.02).toInt(),0,OnLock_Service.getScreenWidth()))

        dialogContent.addGroup(buttonLayout, alwaysdata.makeLayoutParams(unit, 0, (OnLock_Service.getScreenWidth()*0.7).toInt()), true)

        // 숫자 패드 레이아웃 및 버튼 설정
        // 첫 번째 줄 버튼
        val firstRow = LayoutBuilder(this)
        // The keypad has four rows: 7 8 9, then 4 5 6, then 1 2 3, then 0 and backspace. Which row
        // a key joins is decided by the addItem calls below, not by where the button is created.
        firstRow.initLayout()
        firstRow.setOrientation(LinearLayout.HORIZONTAL)

        val btn7 = LayoutBuilder(this).apply { getButton()?.text = "7" }
        btn7.initButton(1,1)
        val btn8 = LayoutBuilder(this).apply { getButton()?.text = "8" }
        btn8.initButton(1,1)
        val btn9 = LayoutBuilder(this).apply { getButton()?.text = "9" }
        btn9.initButton(1,1)

        // 두 번째 줄 버튼
        val secondRow = LayoutBuilder(this)
        secondRow.initLayout()
        secondRow.setOrientation(LinearLayout.HORIZONTAL)

        // Button text is set inside apply, before initButton runs on the same builder.
        val btn4 = LayoutBuilder(this).apply { getButton()?.text = "4" }
        btn4.initButton(1,1)
        val btn5 = LayoutBuilder(this).apply { getButton()?.text = "5" }
        btn5.initButton(1,1)

        // 세 번째 줄 버튼
        val thirdRow = LayoutBuilder(this)
        thirdRow.initLayout()
        thirdRow.setOrientation(LinearLayout.HORIZONTAL)

        val btn6 = LayoutBuilder(this).apply { getButton()?.text = "6" }
        btn6.initButton(1,1)
        val btn1 = LayoutBuilder(this).apply { getButton()?.text = "1" }
        btn1.initButton(1,1)
        val btn2 = LayoutBuilder(this).apply { getButton()?.text = "2" }
        btn2.initButton(1,1)
        val btn3 = LayoutBuilder(this).apply { getButton()?.text = "3" }
        btn3.initButton(1,1)

        // 네 번째 줄 버튼
        val fourthRow = LayoutBuilder(this)
        fourthRow.initLayout()
        fourthRow.setOrientation(LinearLayout.HORIZONTAL)

        val btn0 = LayoutBuilder(this).apply { getButton()?.text = "0" }
        btn0.initButton(1,1)
        val btnBack = LayoutBuilder(this).apply { getButton()?.text = "⌫" }
        btnBack.initButton(1,1)

        val space_btn1 = LayoutBuilder(this)
        space_btn1.initLayout()
        val space_btn2 = LayoutBuilder(this)
        space_btn2.initLayout()
        val space_btn3 = LayoutBuilder(this)
        space_btn3.initLayout()
        val space_btn4 = LayoutBuilder(this)
        space_btn4.initLayout()
        val space_btn5 = LayoutBuilder(this)
        space_btn5.initLayout()
        val space_btn6 = LayoutBuilder(this)
        space_btn6.initLayout()
        val space_btn7 = LayoutBuilder(this)
        space_btn7.initLayout()
        val space_btn8 = LayoutBuilder(this)
        space_btn8.initLayout()
        val space_btn9 = LayoutBuilder(this)
        space_btn9.initLayout()
        val space_btn10 = LayoutBuilder(this)
        space_btn10.initLayout()
        val space_btn11 = LayoutBuilder(this)
        space_btn11.initLayout()
        val space_btn12 = LayoutBuilder(this)
        space_btn12.initLayout()
        val space_btn13 = LayoutBuilder(this)
        space_btn13.initLayout()
        val space_btn14 = LayoutBuilder(this)
        space_btn14.initLayout()

        // Each key gets 0.15 of the screen width in both size arguments. Each spacer after it
        // keeps 0.15 in the first and takes 0.01 in the third. On a 1080 px wide screen that is
        // 162 and 162 for a key, and 162 and 10 for a spacer.
        firstRow.addItem(btn7, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.15).toInt()))
        firstRow.addItem(space_btn1, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.01).toInt()))
        firstRow.addItem(btn8, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.15).toInt()))
        firstRow.addItem(space_btn2, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.01).toInt()))
        firstRow.addItem(btn9, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.15).toInt()))
        firstRow.addItem(space_btn3, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.01).toInt()))
        secondRow.addItem(btn4, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.15).toInt()))
        secondRow.addItem(space_btn4, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.01).toInt()))
        secondRow.addItem(btn5, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.15).toInt()))
        secondRow.addItem(space_btn5, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.01).toInt()))
        secondRow.addItem(btn6, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.15).toInt()))
        secondRow.addItem(space_btn6, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.01).toInt()))
        thirdRow.addItem(btn1, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.15).toInt()))
        thirdRow.addItem(space_btn7, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.01).toInt()))
        thirdRow.addItem(btn2, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.15).toInt()))
        thirdRow.addItem(space_btn8, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.01).toInt()))
        thirdRow.addItem(btn3, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.15).toInt()))
        thirdRow.addItem(space_btn9, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.01).toInt()))
        fourthRow.addItem(btn0, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.15).toInt()))
        fourthRow.addItem(space_btn10, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.01).toInt()))
        fourthRow.addItem(btnBack, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.15).toInt()))
        fourthRow.addItem(space_btn11, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.01).toInt()))

        // 패드 레이아웃에 행 추가
        scrollContentLayout.addGroup(firstRow, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.76).toInt()), true)
        scrollContentLayout.addItem(space_btn12, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.02).toInt(), 1, (OnLock_Service.getScreenWidth()*0.76).toInt()))
        scrollContentLayout.addGroup(secondRow, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.76).toInt()), true)
        scrollContentLayout.addItem(space_btn13, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.02).toInt(), 1, (OnLock_Service.getScreenWidth()*0.76).toInt()))
        scrollContentLayout.addGroup(thirdRow, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.76).toInt()), true)
        scrollContentLayout.addItem(space_btn14, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.02).toInt(), 1, (OnLock_Service.getScreenWidth()*0.76).toInt()))
        scrollContentLayout.addGroup(fourthRow, alwaysdata.makeLayoutParams((OnLock_Service.getScreenWidth()*0.15).toInt(), 0, (OnLock_Service.getScreenWidth()*0.76).toInt()), true)

        // 이벤트 핸들러 설정
        btn7.setOnClick { passwordField?.getEditText()?.setText(passwordField?.getEditText()?.text.toString() + "7") }
        btn8.setOnClick { passwordField?.getEditText()?.setText(passwordField?.getEditText()?.text.toString() + "8") }
        btn9.setOnClick { passwordField?.getEditText()?.setText(passwordField?.getEditText()?.text.toString() + "9") }
        btn4.setOnClick { passwordField?.getEditText()?.setText(passwordField?.getEditText()?.text.toString() + "4") }
        btn5.setOnClick { passwordField?.getEditText()?.setText(passwordField?.getEditText()?.text.toString() + "5") }
        btn6.setOnClick { passwordField?.getEditText()?.setText(passwordField?.getEditText()?.text.toString() + "6") }
        btn1.setOnClick { passwordField?.getEditText()?.setText(passwordField?.getEditText()?.text.toString() + "1") }
        btn2.setOnClick { passwordField?.getEditText()?.setText(passwordField?.getEditText()?.text.toString() + "2") }
        btn3.setOnClick { passwordField?.getEditText()?.setText(passwordField?.getEditText()?.text.toString() + "3") }
        btn0.setOnClick { passwordField?.getEditText()?.setText(passwordField?.getEditText()?.text.toString() + "0") }

        // Backspace drops the last character. On empty text it does nothing.
        btnBack.setOnClick {
            val currentText = passwordField?.getEditText()?.text.toString()
            if (currentText.isNotEmpty()) {
                passwordField?.getEditText()?.setText(currentText.substring(0, currentText.length - 1))
            }
        }

        // Empty input shows the too-short message. A match with the stored password unlocks
        // through setLocked(false), which finishes the activity, and then closes the dialog. Any
        // other input shows the incorrect-password message and clears the field.
        okButton.setOnClick {
            if (passwordField?.getEditText()?.text.toString().isEmpty()) {
                showMessage(getResourceString("Passwordtooshort"))
                passwordField?.getEditText()?.setText("")
            } else if (passwordField?.getEditText()?.text.toString() == alwaysdata.getSettings().getPassword()) {
                setLocked(false)
                showLayout(false)
                dialog?.dismiss()
            } else {
                showMessage(getResourceString("Thepasswordisincorrect"))
                passwordField?.getEditText()?.setText("")
            }
        }

        // Calling dismiss does not fire the cancel listener, so the layout is restored explicitly
        // here.
        cancelButton.setOnClick {
            showLayout(true)
            dialog?.dismiss()
        }

        titleText.getTextView()?.text = getResourceString("password")
        builder.setCustomTitle(titleLayout.getFrame())
        builder.setView(dialogContent.getFrame())

        // show() creates and displays the dialog, after which the application is notified.
        dialog = builder.show()
        alwaysdata.onDialogShown(this)

        // A cancel, such as Back or a touch outside, restores the service layout the same way the
        // Cancel button does.
        dialog?.setOnCancelListener {
            showLayout(true)
        }

        // While the dialog is open, the service start time is pushed 30 s ahead and its lock
        // layout is hidden. showLayout(true) undoes both, setting the time to 0 and making the
        // layout visible; after an unlock, showLayout(false) leaves what finishLock set.
        OnLock_Service.setStartTime(System.currentTimeMillis() + SHOW_LAYOUT_DELAY_MS.toLong())
        OnLock_Service.getLockLayout()?.visibility = View.INVISIBLE
    }

    /**
     * Only true has an effect; false leaves the start time and visibility unchanged.
     */
    private fun showLayout(show: Boolean) {
        if (show) {
            OnLock_Service.setStartTime(0L)
            OnLock_Service.getLockLayout()?.visibility = View.VISIBLE
        }
    }

    /**
     * Removing any pending clear first means the message stays for 3 s after the latest call. For
     * example, two errors 2 s apart clear 3 s after the second.
     */
    private fun showMessage(message: String) {
        overlayWidget!!.getTextView().text = message
        handler?.removeCallbacks(clearMessageTask)
        handler?.postDelayed(clearMessageTask, 3000) // 3초 후 메시지 지움
    }

    /**
     * Looks up a string resource by name. A missing name gives an empty string instead of an
     * exception.
     */
    private fun getResourceString(resId: String): String {
        val identifier = resources.getIdentifier(resId, "string", packageName)
        return if (identifier <= 0) "" else resources.getString(identifier)
    }

    /**
     * A single Runnable instance, so removeCallbacks in showMessage can match and cancel it.
     */
    private val clearMessageTask = Runnable { clearMessage() }

    private fun clearMessage(){
        overlayWidget!!.getTextView().text = ""
    }

    /**
     * Callbacks for the two close-system-dialogs reasons that the receiver recognises.
     */
    interface HomeKeyListener {
        fun onHomeKeyPressed()
        fun onRecentAppsPressed()
    }

    /**
     * Inner class, so it registers through the enclosing activity's registerReceiver and
     * unregisterReceiver.
     */
    inner class HomeKeyMonitor {
        private var listener: HomeKeyListener? = null
        private var receiver: SystemDialogReceiver? = null
        private val filter: IntentFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)

        /**
         * Setting the listener also creates the receiver. Until then, register has nothing to
         * register.
         */
        fun setListener(listener: HomeKeyListener) {
            this.listener = listener
            receiver = SystemDialogReceiver()
        }

        fun register() {
            try {
                receiver?.let { registerReceiver(it, filter) }
            } catch (e: Exception) {
            }
        }

        /**
         * Clearing receiver makes a second call do nothing instead of unregistering twice.
         * Exceptions are swallowed.
         */
        fun unregister() {
            try {
                receiver?.let {
                    unregisterReceiver(it)
                    receiver = null
                }
            } catch (e: Exception) {
            }
        }

        inner class SystemDialogReceiver : BroadcastReceiver() {
            private val reasonKey = "reason"
            private val recentAppsValue = "recentapps"
            private val homeKeyValue = "homekey"

            /**
             * Maps the "reason" extra: "homekey" goes to onHomeKeyPressed and "recentapps" goes to
             * onRecentAppsPressed. Other or missing reasons are ignored, and a null intent throws
             * at the !! operator.
             */
            override fun onReceive(context: Context, intent: Intent?) {
                if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == intent!!.action) {
                    val reason = intent.getStringExtra(reasonKey)
                    if (reason != null && listener != null) {
                        when (reason) {
                            homeKeyValue -> listener?.onHomeKeyPressed()
                            recentAppsValue -> listener?.onRecentAppsPressed()
                        }
                    }
                }
            }
        }
    }

    companion object{
        /**
         * Values for state. STATE_UNLOCK_DUMMY is also the field's default.
         */
        private const val STATE_LOCKED = 0
        private const val STATE_UNLOCK_DUMMY = 1
        private const val STATE_UNLOCK_PASSWORD = 2
        /**
         * 30 000 ms, which is how far ahead showPasswordDialog pushes the service start time.
         */
        private const val SHOW_LAYOUT_DELAY_MS = 30000

        @SuppressLint("StaticFieldLeak")
        private var rootLayout: FrameLayout? = null

        /**
         * True from onCreate until finishLock, and shared by all instances. It is the guard that
         * makes finishLock run only once.
         */
        private var active: Boolean = false

        /**
         * Set from outside through setUnlockPending and cleared in finishLock. While true, new
         * instances use double-touch mode and keep the screen on.
         */
        private var unlockPending: Boolean = false

        /**
         * Set by setLocked and read by the Home and Recents handlers and by isLocked.
         */
        private var locked: Boolean = false
        private var firstScreenOn:Boolean = false

        /**
         * From API 23, the alarm is an exact RTC_WAKEUP alarm allowed while idle. Below that it is
         * an alarm clock, with the same PendingIntent passed as both the show intent and the
         * operation.
         */
        private fun setAlarm(context: Context, operation: PendingIntent, triggerAtMillis: Long) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // SDK 버전에 따른 알람 설정
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, triggerAtMillis, operation)
            } else {
                AlarmManagerCompat.setAlarmClock(alarmManager, triggerAtMillis, operation, operation)
            }
        }

        fun getRootLayout(): FrameLayout? {
            return rootLayout
        }

        fun isUnlockPending(): Boolean {
            return unlockPending
        }

        fun isLocked(): Boolean {
            return locked
        }

        fun setUnlockPending(pending: Boolean) {
            unlockPending = pending
        }
    }
}
