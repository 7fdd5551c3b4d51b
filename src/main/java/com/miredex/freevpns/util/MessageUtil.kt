/*
 * Broadcasts Int-keyed messages between the screens and the VPN service on three actions, with the
 * code in extra "key" and the payload in "content". Receivers read "key" with getIntExtra, so
 * sender and receiver must agree on each number, such as 4 to stop and 6 to test.
 */
package com.miredex.freevpns.util

import android.content.Context
import android.content.Intent
import java.io.Serializable

object MessageUtil {
    const val ACTION_SERVICE = "com.miredex.freevpns.action.service"
    const val ACTION_TEST_SERVICE = "com.miredex.freevpns.action.test_service"
    const val ACTION_UI = "com.miredex.freevpns.action.activity"

    fun sendMsg2Service(ctx: Context, what: Int, content: Serializable) = sendMsg(ctx, ACTION_SERVICE, what, content)

    fun sendMsg2TestService(ctx: Context, what: Int, content: Serializable) = sendMsg(ctx, ACTION_TEST_SERVICE, what, content)

    fun sendMsg2UI(ctx: Context, what: Int, content: Serializable) = sendMsg(ctx, ACTION_UI, what, content)

    /** Package-scoped, since the receivers are RECEIVER_NOT_EXPORTED. */
    private fun sendMsg(ctx: Context, action: String, what: Int, content: Serializable) {
        val intent = Intent(action).setPackage(ctx.packageName)
        intent.putExtra("key", what)
        intent.putExtra("content", content)
        ctx.sendBroadcast(intent)
    }
}
