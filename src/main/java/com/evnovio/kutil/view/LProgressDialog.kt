package com.evnovio.kutil.view

import android.app.ProgressDialog
import android.content.Context

/**
 * A spinning progress dialog with a message; onCancel runs when the user cancels it.
 */
class LProgressDialog(context: Context, onCancel: () -> Unit) : ProgressDialog(context) {
    init {
        setOnCancelListener { onCancel() }
    }
}
