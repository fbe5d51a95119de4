/*
 * Reads this app's version code and name from PackageManager, logging the error message and
 * returning 0 or an empty string when the lookup fails.
 */
package com.seldato.batterydetector.tool

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.evnovio.kutil.log

object VersionTool {
    @SuppressLint("ObsoleteSdkInt")
    fun getAppVersionCode(context: Context): Int {
        var versionCode = 0

        try {
            // 获取软件版本号，对应 AndroidManifest.xml 下 android:versionCode
            val pm = context.applicationContext.packageManager
            val packageInfo = pm.getPackageInfo(context.packageName, 0)
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode holds versionCodeMajor in its upper 32 bits; toInt keeps only
                // the lower 32, which is versionCode.
                packageInfo.longVersionCode.toInt()
            } else {
                packageInfo.versionCode
            }
        } catch (e: Exception) {
            e.message?.let { log(it) }
        }

        return versionCode
    }

    fun getAppVersionName(context: Context): String {
        return try {
            val pm = context.applicationContext.packageManager

            pm.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.message?.let { log(it) }
            ""
        }

    }
}
