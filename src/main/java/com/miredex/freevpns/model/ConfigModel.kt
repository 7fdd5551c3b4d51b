/*
 * Gson shapes of the API's JSON: the app config with its two server lists, and the
 * connections-only response. Any list may be null when its field is absent.
 */
package com.miredex.freevpns.model

import com.google.gson.annotations.SerializedName

data class ConfigModel(
    val app: App,
    val connections: List<Connection>?,
    @SerializedName("ads_connections")
    val adsConnections: List<Connection>?
)

data class ConnectionResponse(val connections: List<Connection>?)

/** One server as text: a share link (vmess, vless, trojan, ss) or a whole JSON config. */
data class Connection(val config: String)

data class Info(val id: String)
