package com.evnovio.kutil

import android.support.annotation.LayoutRes
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun log(msg: String) {
    Log.i("kutil", msg)
}

/**
 * Inflates a row with this parent's layout params, without attaching it; the RecyclerView
 * attaches it.
 */
fun ViewGroup.inflate(@LayoutRes layoutId: Int): View =
        LayoutInflater.from(context).inflate(layoutId, this, false)
