/*
 * Keeps a companion reference to the one live instance of an otherwise empty activity, set in
 * onCreate and cleared in onDestroy, so other code can reach and finish it.
 */
package com.zenvevik.alwaysdata

import android.app.Activity
import android.os.Bundle

/**
 * An empty activity; instance is set while it exists, so the lock screen can finish it on unlock.
 */
class CAlwaysclockFullscreenDummy : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
    }

    override fun onDestroy() {
        // Only the instance that is stored clears it, so a newer instance created before an older
        // one is destroyed stays reachable.
        if (instance == this) {
            instance = null
        }
        super.onDestroy()
    }

    companion object {
        var instance: CAlwaysclockFullscreenDummy? = null
    }
}
