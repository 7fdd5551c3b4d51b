/*
 * Holds the API's two server lists in memory from the fetch until the import, and reads the
 * delay-test URL from settings storage. set and setAdConfigs replace a list outright, and a null
 * list imports nothing. Importing does not clear a list, so importing it twice stores its servers
 * twice.
 */
package com.miredex.freevpns.util

import com.miredex.freevpns.model.Connection

/** The server lists that the API handed over, until they are imported. */
object Helper {
    class Setting(val delayTestUrl: String?)

    private val settingsStorage by lazy(SettingsStorageProvider)
    private var connections: List<Connection>? = null
    private var adConnections: List<Connection>? = null

    fun set(list: List<Connection>?) {
        connections = list
    }

    fun connections() = connections

    fun importByList() = import(connections)

    fun setAdConfigs(list: List<Connection>?) {
        adConnections = list
    }

    fun importAdConfigs() = import(adConnections)

    fun setting() = Setting(settingsStorage.decodeString("pref_delay_test_url"))

    /** Each connection as share links, else as a whole JSON config. */
    private fun import(list: List<Connection>?) = list?.forEach {
        if (AngConfigManager.importBatchConfig(it.config, "", true) <= 0) {
            AngConfigManager.appendCustomConfigServer(it.config, "")
        }
    }
}
