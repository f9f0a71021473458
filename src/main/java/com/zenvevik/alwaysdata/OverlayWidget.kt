/*
 * Wraps one TextView that callers place through getTextView and size in sp.
 */
package com.zenvevik.alwaysdata

import android.content.Context
import android.widget.TextView

/**
 * A text line in the lock screen's password dialog.
 */
class OverlayWidget(context: Context) {
    private val textView = TextView(context)

    fun getTextView(): TextView = textView

    fun setTextSize(sp: Float) {
        textView.textSize = sp
    }
}
