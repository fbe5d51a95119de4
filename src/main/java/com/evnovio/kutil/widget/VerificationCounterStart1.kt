package com.evnovio.kutil.widget

import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class VerificationCounterStart1(private val counter: VerificationCounter) : Lambda<Unit>(1), (AnkoAsyncContext<VerificationCounter>) -> Unit {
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
            asyncContext.uiThread(VerificationCounterTick(this, asyncContext))

            // Sleep until the next tick
            Thread.sleep(1000L)
        }

        // Switch to UI thread once the countdown has ended
        asyncContext.uiThread(VerificationCounterFinish(this))
    }
}
