/*
 * Bundles device model, OS version, app identity and a trace string.
 */
package com.evnovio.updater

data class Bug(
    val model: String,
    val osVersion: String,
    val packageName: String,
    val appVersionName: String,
    val appVersionCode: Int,
    val trace: String)
