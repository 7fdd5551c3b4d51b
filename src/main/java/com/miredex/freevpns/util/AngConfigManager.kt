/*
 * Turns server text into stored JSON configs, each holding a remarks name and one outbound tagged
 * proxy. Share links are parsed line by line, and a whole JSON config is kept as is. Every store
 * gets a new guid from MmkvManager, so importing the same text twice stores it twice.
 */
package com.miredex.freevpns.util

import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder

object AngConfigManager {

    /** Every line that is a vmess, vless, trojan or ss share link becomes a server; returns how many. */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Int {
        if (server.isNullOrBlank()) return 0
        // Without append, all stored servers and their delay results are removed first.
        if (!append) MmkvManager.removeAllServer()
        // Lines that fail to parse are skipped, so text with no valid link returns 0.
        return server.lines().mapNotNull { parseShareLink(it.trim()) }.onEach { MmkvManager.encodeServerConfig(it) }.size
    }

    /** A whole JSON config (with outbounds) becomes one server, named by its remarks. */
    fun appendCustomConfigServer(server: String?, subid: String): Int = try {
        val config = JSONObject(server!!)
        // Only checks that outbounds exists; if it is absent, getJSONArray throws, which returns 0
        // and stores nothing.
        config.getJSONArray("outbounds")
        MmkvManager.encodeServerConfig(config.toString())
        1
    } catch (e: Exception) {
        0
    }

    private fun parseShareLink(link: String): String? = try {
        val scheme = link.substringBefore("://", "")
        val body = link.substringAfter("://").substringBefore('#')
        var remarks = URLDecoder.decode(link.substringAfter('#', ""), "UTF-8")
        val outbound = when (scheme) {
            "vmess" -> JSONObject(Utils.decode(body)).let {
                // A vmess body is base64 JSON. Its ps field, when present, replaces the fragment
                // name, and a missing aid gives 0.
                remarks = it.optString("ps", remarks)
                outbound(scheme, it.getString("add"), it.getString("port").toInt(), JSONObject().put("id", it.getString("id")).put("alterId", it.optInt("aid")), true)
            }
            "vless", "trojan", "ss" -> {
                val uri = URI("$scheme://" + if ('@' in body) body else Utils.decode(body))
                when (scheme) {
                    "vless" -> outbound(scheme, uri.host, uri.port, JSONObject().put("id", uri.userInfo).put("encryption", "none"), true)
                    "trojan" -> outbound(scheme, uri.host, uri.port, JSONObject().put("password", uri.userInfo), false)
                    else -> {
                        // The ss user part may be base64 of method:password. When the decoded text
                        // has no colon, the plain userInfo is split at its first colon instead.
                        val user = Utils.decode(uri.rawUserInfo).takeIf { ':' in it } ?: uri.userInfo
                        val account = JSONObject().put("method", user.substringBefore(':')).put("password", user.substringAfter(':'))
                        outbound("shadowsocks", uri.host, uri.port, account, false)
                    }
                }
            }
            else -> null
        }
        outbound?.let { JSONObject().put("remarks", remarks).put("outbounds", JSONArray().put(it)).toString() }
    } catch (e: Exception) {
        null
    }

    /** vmess and vless list their users under vnext; trojan and shadowsocks hold the account in servers. */
    private fun outbound(protocol: String, host: String, port: Int, account: JSONObject, vnext: Boolean): JSONObject {
        // URI gives port -1 when the link has none; this throw becomes a null result in
        // parseShareLink.
        if (host.isEmpty() || port <= 0) throw IllegalArgumentException("no server in link")
        val settings = if (vnext) {
            JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", host).put("port", port).put("users", JSONArray().put(account))))
        } else {
            JSONObject().put("servers", JSONArray().put(account.put("address", host).put("port", port)))
        }
        return JSONObject().put("protocol", protocol).put("settings", settings).put("tag", "proxy")
    }
}
