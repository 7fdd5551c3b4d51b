package com.miredex.freevpns.util

import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray

internal object ServerRawStorageProvider : () -> MMKV {
    /**
     * Opens the multi-process "SERVER_RAW" store, encrypted with the native library version as
     * key.
     */
    override fun invoke() = MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE, Libv2ray.getLibraryVersion())
}
