/*
 * Tracks whether an activity of the app is started by registering the application itself for
 * activity lifecycle callbacks, flipping a shared flag on each start and stop.
 */
package com.lorvenor.dcc.controller

import android.app.Activity
import android.app.Application
import android.os.Bundle

class MyApp : Application(), Application.ActivityLifecycleCallbacks {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
    }

    companion object {
        /**
         * Set true on each activity start and false on each stop, so it reflects the latest such
         * event, not a count of started activities.
         */
        var isInForeground = false
    }

    override fun onActivityStarted(activity: Activity) { isInForeground = true }
    override fun onActivityStopped(activity: Activity) { isInForeground = false }

    // Required overrides (leave empty)
    override fun onActivityCreated(a: Activity, b: Bundle?) {}
    override fun onActivityResumed(a: Activity) {}
    override fun onActivityPaused(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {}
}
