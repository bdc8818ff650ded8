/*
 * Opens the launcher activity with a local ParentServer running at the configured address, and
 * prints the text and hints of every shown view, depth first.
 */
package com.cyrodor.child

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: starts the app in Robolectric as a launcher would, with the stand-in parent's server
 * at the app's setting, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = startParentServer()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The first activity that answers the launcher intent in this package is the one that gets
        // opened.
        val launcher = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launcher) as Class<Activity>, launch).setup().get()
        println("== $launcher")
        show(activity.window.decorView)
        println("(a pair code the parent's server issued: ${server.issuePairCode()})")
        server.stop()
    }

    private fun show(view: View) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown) return
        // Only text views that have text or a hint are printed.
        if (view is TextView && "${view.text}${view.hint ?: ""}".isNotEmpty()) println("${view.javaClass.simpleName}: text=\"${view.text}\" hint=\"${view.hint ?: ""}\"")
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
