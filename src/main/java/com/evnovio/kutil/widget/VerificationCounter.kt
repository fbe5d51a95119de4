package com.evnovio.kutil.widget

import android.widget.Button
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Counts sec seconds down on btnFetch, which stays disabled until the count ends and then gets
 * its text back. The count stops if the button leaves the window.
 */
class VerificationCounter(val btnFetch: Button, @Volatile var sec: Int) {
    val text: CharSequence = btnFetch.text

    fun start() {
        btnFetch.isEnabled = false
        doAsync(VerificationCounterCountdown(this))
    }
}

internal class VerificationCounterCountdown(private val counter: VerificationCounter) : (AnkoAsyncContext<VerificationCounter>) -> Unit {
    /**
     * Runs off the UI thread because it sleeps a second per tick; if the button detaches, it
     * returns early and the finish step never runs.
     */
    override fun invoke(asyncContext: AnkoAsyncContext<VerificationCounter>) {
        // Loop until we're finished
        while (counter.sec > 0) {

            // If the button is no longer attached to a window, stop counting
            if (!counter.btnFetch.isAttachedToWindow) return

            // Switch to UI thread for this tick
            asyncContext.uiThread(VerificationCounterTick())

            // Sleep until the next tick
            Thread.sleep(1000L)
        }

        // Switch to UI thread once the countdown has ended
        asyncContext.uiThread(VerificationCounterFinish())
    }
}

/**
 * One tick on the UI thread: shows the seconds left, then counts one down.
 */
internal class VerificationCounterTick : (VerificationCounter) -> Unit {
    override fun invoke(counter: VerificationCounter) {
        counter.btnFetch.text = "${counter.sec}s"
        counter.sec--
    }
}

/**
 * The end of the count on the UI thread: the button comes back with its text.
 */
internal class VerificationCounterFinish : (VerificationCounter) -> Unit {
    override fun invoke(counter: VerificationCounter) {
        counter.btnFetch.text = counter.text
        counter.btnFetch.isEnabled = true
    }
}
