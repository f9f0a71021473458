/*
 * Holds the app's settings and small view helpers for the lock screen's layout and password field.
 * The settings are read once from the alwaysdata SharedPreferences into a Settings snapshot. The
 * launcher activity loads that snapshot, then either asks for the overlay permission or starts the
 * lock service through ClockWidgetProvider. The snapshot sits in the companion object, so every
 * class reads the one from the latest loadSettings call; before any call, getSettings returns one
 * without preferences whose getters all give defaults.
 */
package com.zenvevik.alwaysdata

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.provider.Settings as SystemSettings
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * The launcher activity. It loads the settings, asks for the overlay permission when it is
 * missing, and otherwise starts the lock service while the app is enabled.
 */
class alwaysdata : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadSettings(this)
        // canDrawOverlays exists only from API 23; on older devices the permission comes with the
        // install, so the check goes straight to enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !SystemSettings.canDrawOverlays(this)) {
            ClockWidgetProvider.requestPermission(this, false)
        } else if (getSettings().isEnabled()) {
            ClockWidgetProvider.startLockService(this, false)
        }
    }

    /**
     * The values are read from the app's SharedPreferences when the object is made, so a change
     * there shows after the next loadSettings. Without preferences every getter gives its default.
     */
    class Settings(private val prefs: SharedPreferences?) {
        /**
         * Taken once here; the getters read this map, not the preferences.
         */
        private val values: Map<String, *> = prefs?.all ?: emptyMap<String, Any>()
        /**
         * A stored value of another type falls back to the default; for example, an int saved
         * under enabled reads as true.
         */
        private var enabled = values["enabled"] as? Boolean ?: true
        /**
         * Example: "128, 0,0,0" parses to [128, 0, 0, 0]. A missing or non-string entry gives null
         * and so the defaults, and an entry that is not a number makes toInt throw
         * NumberFormatException out of the constructor.
         */
        private val colors = parseColors(values["colors"]) ?: defaultColors()
        /**
         * Without saved locked colours, the locked theme uses the unlocked widget argb.
         */
        private val lockedColors = parseColors(values["lockedcolors"]) ?: colors.copyOfRange(0, 4)
        /**
         * Starts with the unlocked theme until applyLockedTheme runs.
         */
        private var widgetColor = colors.copyOfRange(0, 4)

        fun isEnabled(): Boolean = enabled

        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
            // apply changes the in-memory preferences at once, so a loadSettings right after
            // already sees the new value; the disk write follows in the background.
            prefs?.edit()?.putBoolean("enabled", enabled)?.apply()
        }

        fun isRevibeEnabled(): Boolean = values["revibe"] as? Boolean ?: false

        fun isSingleTapEnabled(): Boolean = values["singletap"] as? Boolean ?: false

        fun isDoubleTapEnabled(): Boolean = values["doubletap"] as? Boolean ?: true

        fun getAlarmMode(): Int = values["alarmmode"] as? Int ?: 0

        /**
         * An empty string means no background image; otherwise okbg1.png in filesDir is shown.
         */
        fun getBackgroundImage(): String = values["backgroundimage"] as? String ?: ""

        fun getFirstFormat(): String = values["firstformat"] as? String ?: "HH:mm"

        fun getSecondFormat(): String = values["secondformat"] as? String ?: "yyyy-MM-dd"

        fun getLockedStyle(): Int = values["lockedstyle"] as? Int ?: 0

        fun getUnlockedStyle(): Int = values["unlockedstyle"] as? Int ?: 0

        /**
         * -2 is the stock icon, -1 the user file okmouse.png, anything else an alarm id.
         */
        fun getStatusIcon(): Int = values["statusicon"] as? Int ?: -2

        fun getStatusIcon1(): Int = values["statusicon1"] as? Int ?: -2

        fun getAirIcon(): Int = values["airicon"] as? Int ?: -2

        /**
         * 96 values: [0..3] the widget argb, [88..91] the status icon argb and [92..95] the icon
         * back argb.
         */
        fun getColors(): IntArray = colors

        fun applyLockedTheme() {
            // Uses the locked array itself, while the unlocked theme takes a fresh copy of the
            // first four colours.
            widgetColor = lockedColors
        }

        fun applyUnlockedTheme() {
            widgetColor = colors.copyOfRange(0, 4)
        }

        /**
         * The widget argb of the theme applied last.
         */
        fun getWidgetColor(): IntArray = widgetColor

        /**
         * 0 unlocks with one tap, 1 with a double tap and 2 with the password.
         */
        fun getUnlockMode(): Int = values["unlockmode"] as? Int ?: 1

        fun getPassword(): String = values["password"] as? String ?: ""

        /**
         * Colours are saved as one comma-separated string.
         */
        private fun parseColors(value: Any?): IntArray? =
            (value as? String)?.split(",")?.map { it.trim().toInt() }?.toIntArray()

        private fun defaultColors(): IntArray {
            val defaults = IntArray(96)
            // A half transparent black widget, and a black status icon on white.
            defaults[0] = 128
            // Entries 89 to 91 stay 0, so the icon is opaque black. fill's end index is exclusive,
            // so only 92 to 95 become 255, an opaque white back.
            defaults[88] = 255
            defaults.fill(255, 92, 96)
            return defaults
        }
    }

    /**
     * An alarm saved in the preferences under its id. Its value is drawn as the status icon.
     */
    class eAlarm {
        private var id = 0
        private var value = ""

        fun setId(id: Int) {
            this.id = id
        }

        fun getId(): Int = id

        fun getValue(): String = value

        fun setValue(value: String) {
            this.value = value
        }
    }

    /**
     * A FrameLayout that holds either a LinearLayout (initLayout) or a Button (initButton). Both
     * exist from construction, so settings made before the init call are kept.
     */
    class LayoutBuilder(context: Context) {
        private val frame = FrameLayout(context)
        private val linear = LinearLayout(context)
        private val button = Button(context)

        /**
         * Each init adds its child once; a second call of the same one throws
         * IllegalStateException, because the child already has a parent.
         */
        fun initLayout() {
            frame.addView(linear, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }

        /**
         * A width or height of 1 fills the frame; any other value is in pixels.
         */
        fun initButton(w: Int, h: Int) {
            // Example: initButton(1, 120) gives a full-width button 120 px high; exactly 1 px
            // cannot be requested.
            frame.addView(button, FrameLayout.LayoutParams(
                if (w == 1) FrameLayout.LayoutParams.MATCH_PARENT else w,
                if (h == 1) FrameLayout.LayoutParams.MATCH_PARENT else h))
        }

        fun getFrame(): FrameLayout = frame

        fun getLinear(): LinearLayout? = linear

        fun getButton(): Button? = button

        fun setOrientation(orientation: Int) {
            linear.orientation = orientation
        }

        fun setOnClick(onClick: () -> Unit) {
            // Replaces any earlier listener.
            button.setOnClickListener { onClick() }
        }

        fun addItem(item: LayoutBuilder, params: LinearLayout.LayoutParams) {
            // The item's frame is added, so the item's own init call decides whether it shows a
            // layout or a button.
            linear.addView(item.getFrame(), params)
        }

        /**
         * With center set, the group is centred across this layout.
         */
        fun addGroup(group: LayoutBuilder, params: LinearLayout.LayoutParams, center: Boolean) {
            if (center) {
                // The caller's params object is changed in place, so reusing it passes the gravity
                // on to later groups.
                params.gravity = Gravity.CENTER_HORIZONTAL
            }
            linear.addView(group.getFrame(), params)
        }

        fun addWidget(widget: OverlayWidget, params: LinearLayout.LayoutParams) {
            linear.addView(widget.getTextView(), params)
        }
    }

    class PasswordField(context: Context) {
        private val editText = EditText(context)

        fun getEditText(): EditText? = editText
    }

    companion object {
        private const val PREFS_NAME = "alwaysdata"

        /**
         * Until loadSettings runs, this snapshot has no preferences: getters give defaults and
         * setEnabled writes nothing.
         */
        private var settings = Settings(null)
        private var settingsLoaded = false
        private var clickCount = 0
        private var fullscreenShowing = false
        private var dialogActivity: Activity? = null

        fun getSettings(): Settings = settings

        fun isSettingsLoaded(): Boolean = settingsLoaded

        fun loadSettings(context: Context) {
            // Replaces the whole snapshot, so a Settings object fetched earlier keeps its old
            // values and theme.
            settings = Settings(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
            settingsLoaded = true
        }

        /**
         * Reads the alarm saved under the alarm's id ("alarm" + id). False when there is none.
         */
        fun loadAlarm(context: Context, alarm: eAlarm): Boolean {
            // Example: id 3 reads the string saved under alarm3; when that key is absent the alarm
            // is left unchanged.
            val value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("alarm" + alarm.getId(), null) ?: return false
            alarm.setValue(value)
            return true
        }

        fun getClickCount(): Int = clickCount

        fun setClickCount(count: Int) {
            clickCount = count
        }

        fun getDialogTheme(): Int = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert

        /**
         * height and width are in pixels; weight is the LinearLayout weight.
         */
        fun makeLayoutParams(height: Int, weight: Int, width: Int): LinearLayout.LayoutParams {
            // LayoutParams takes width first. Example: makeLayoutParams(40, 1, MATCH_PARENT) gives
            // full width, 40 px height and weight 1.
            return LinearLayout.LayoutParams(width, height, weight.toFloat())
        }

        fun onDialogShown(activity: Activity) {
            dialogActivity = activity
        }

        fun onFullscreenClosed(activity: Activity) {
            // Only the registered activity clears it, so a dialog activity registered later is
            // kept when an older one closes.
            if (dialogActivity == activity) {
                dialogActivity = null
            }
        }

        fun setFullscreenShowing(showing: Boolean) {
            fullscreenShowing = showing
        }
    }
}
