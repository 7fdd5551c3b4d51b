// Stand-in for Firebase Crashlytics' CommonUtils (not served): a real root check.
package com.google.firebase.crashlytics.internal.common

import android.os.Build
import java.io.File

/**
 * True on a test-keys build tag or any listed su file.
 */
object CommonUtils {
    private val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/su")

    /** A test-keys build or an su binary in one of the usual paths. */
    fun isRooted() = Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
}
