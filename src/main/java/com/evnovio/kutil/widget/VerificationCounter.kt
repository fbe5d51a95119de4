package com.evnovio.kutil.widget

import android.widget.Button
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync

/**
 * Counts sec seconds down on btnFetch, which stays disabled until the count ends and then gets
 * its text back. The count stops if the button leaves the window.
 */
class VerificationCounter(val btnFetch: Button, @Volatile var sec: Int) {
    val text: CharSequence = btnFetch.text

    fun start() {
        btnFetch.isEnabled = false
        doAsync(VerificationCounterStart1(this))
    }
}

/**
 * One tick on the UI thread: shows the seconds left, then counts one down.
 */
@Suppress("UNUSED_PARAMETER")
internal class VerificationCounterTick(
    start: VerificationCounterStart1,
    asyncContext: AnkoAsyncContext<VerificationCounter>
) : Lambda<Unit>(1), (VerificationCounter) -> Unit {
    override fun invoke(counter: VerificationCounter) {
        counter.btnFetch.text = "${counter.sec}s"
        counter.sec--
    }
}

/**
 * The end of the count on the UI thread: the button comes back with its text.
 */
@Suppress("UNUSED_PARAMETER")
internal class VerificationCounterFinish(start: VerificationCounterStart1) : Lambda<Unit>(1), (VerificationCounter) -> Unit {
    override fun invoke(counter: VerificationCounter) {
        counter.btnFetch.text = counter.text
        counter.btnFetch.isEnabled = true
    }
}
