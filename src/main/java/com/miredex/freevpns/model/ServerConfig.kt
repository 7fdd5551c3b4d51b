/*
 * Wraps one stored JSON config and reads fields from it. remarks is parsed in the constructor, so
 * malformed text throws there, and getProxyOutbound parses fullConfig again on each call.
 */
package com.miredex.freevpns.model

import org.json.JSONObject

/** A stored server: its whole JSON config, named by `remarks` ("country#number"). */
class ServerConfig(val fullConfig: String) {
    val remarks: String = JSONObject(fullConfig).optString("remarks")

    /** The outbound tagged "proxy", else the first one. */
    fun getProxyOutbound(): JSONObject? {
        val outbounds = JSONObject(fullConfig).optJSONArray("outbounds") ?: return null
        val all = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
        return all.firstOrNull { it.optString("tag") == "proxy" } ?: all.firstOrNull()
    }
}
