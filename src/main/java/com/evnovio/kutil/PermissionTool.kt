package com.evnovio.kutil

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

class PermissionTool {
    companion object {
        const val REQUEST_CODE = 333
        private const val MAX_REQUESTS = 3

        /**
         * Requests made since the last grant. A refusal makes the caller ask again, so past
         * MAX_REQUESTS no request is made and a refusal can't loop.
         */
        private var notPermission = 0

        fun setNotPermission(count: Int) {
            notPermission = count
        }

        /**
         * True when every permission is granted; otherwise requests the missing ones with
         * REQUEST_CODE and returns false.
         */
        fun permissionBLE(activity: Activity, permissions: Array<String>): Boolean {
            val missing = permissions.filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) {
                return true
            }
            if (notPermission < MAX_REQUESTS) {
                notPermission++
                ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
            }
            return false
        }
    }
}
