/*
 * Keeps an API string and a connected flag in the multi-process settings MMKV store, shared with
 * any process that opens the same store.
 */
package com.miredex.freevpns.util

import com.tencent.mmkv.MMKV

class AppENV {
    companion object{

        private val settingsStorage by lazy { MMKV.mmkvWithID(MmkvManager.ID_SETTING, MMKV.MULTI_PROCESS_MODE, MmkvManager.cryptKey()) }

        fun setApi(api: String){
            settingsStorage.remove("api")
            settingsStorage.encode("api", api)
        }

        fun getApi(): String{
            // A missing key gives null, which toString turns into the text "null".
            return settingsStorage.decodeString("api").toString()
        }

        fun setConnected(status: Boolean) {
            settingsStorage.encode("connected", status)
        }

        fun isConnected(): Boolean {
            return settingsStorage.decodeBool("connected")
        }
    }
}
