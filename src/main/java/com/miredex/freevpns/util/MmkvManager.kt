/*
 * Keeps servers in two MMKV stores. Each config lives in the raw store under its guid, and the
 * main store holds the comma-joined guid list plus one delay_<guid> result per server. Adding
 * writes the config before the list. Removing everything clears the delays, then the configs, then
 * the list, since each of those steps reads the list.
 */
package com.miredex.freevpns.util

import com.miredex.freevpns.model.ServerConfig
import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray
import java.util.UUID

object MmkvManager {
    const val ID_MAIN = "MAIN"
    const val ID_SETTING = "SETTING"
    private const val KEY_SERVERS = "ANG_CONFIGS"
    private const val KEY_CRYPT = "crypt_key"

    private val mainStorage by lazy(MainStorageProvider)
    private val serverRawStorage by lazy(ServerRawStorageProvider)

    /**
     * The stores' crypt key: the native library version when they were first opened, kept in the
     * default store so that a later library version still opens them.
     */
    fun cryptKey(): String = MMKV.defaultMMKV().run {
        decodeString(KEY_CRYPT) ?: Libv2ray.getLibraryVersion().also { encode(KEY_CRYPT, it) }
    }

    fun decodeServerList(): MutableList<String> =
        mainStorage.decodeString(KEY_SERVERS, "")!!.split(',').filter { it.isNotEmpty() }.toMutableList()

    /** Stores a whole JSON config as a new server and returns its guid. */
    fun encodeServerConfig(fullConfig: String): String {
        // A random UUID without dashes: 32 hex characters.
        val guid = UUID.randomUUID().toString().replace("-", "")
        serverRawStorage.encode(guid, fullConfig)
        mainStorage.encode(KEY_SERVERS, (decodeServerList() + guid).joinToString(","))
        return guid
    }

    fun decodeServerConfig(guid: String): ServerConfig? = serverRawStorage.decodeString(guid)?.let { ServerConfig(it) }

    fun removeAllServer() {
        clearAllTestDelayResults()
        decodeServerList().forEach { serverRawStorage.remove(it) }
        mainStorage.remove(KEY_SERVERS)
    }

    fun encodeServerTestDelayMillis(guid: String, testResult: Long) {
        mainStorage.encode("delay_$guid", testResult)
    }

    fun clearAllTestDelayResults() {
        decodeServerList().forEach { mainStorage.remove("delay_$it") }
    }
}
