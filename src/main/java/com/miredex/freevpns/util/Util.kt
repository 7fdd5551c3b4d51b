/*
 * Process-wide mutable values shared between activities; they start over when the process
 * restarts.
 */
package com.miredex.freevpns.util

object Util {
    /** The user id that the splash created. */
    var UID = ""

    /** Set by ConnectedActivity; CoreActivity.onResume then runs the disconnect flow. */
    var TryDisconnect = false
}
