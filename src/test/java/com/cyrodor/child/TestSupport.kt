/*
 * Shared helpers for the Robolectric tests: the app instance, a ParentServer at the configured
 * address, and ways to move or run the main looper.
 */
package com.cyrodor.child

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ParentServer
import java.time.Duration

/**
 * The cast holds because the manifest names CyroDorApp as the application.
 */
val app: CyroDorApp
    get() = RuntimeEnvironment.getApplication() as CyroDorApp

/** The stand-in parent's server, at the address of the app's setting. */
fun startParentServer() = ParentServer(app.getString(R.string.server_url))

/** Moves the main looper's clock (and the app's) on by [duration], running what falls due. */
fun advance(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/** Runs the main looper until [done] holds, while requests finish on other threads. */
fun waitUntil(done: () -> Boolean) {
    // The check gives up after 1000 rounds, each of which idles the looper and then sleeps 10 ms,
    // so about 10 seconds in all before failing.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
