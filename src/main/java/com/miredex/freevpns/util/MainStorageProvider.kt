package com.miredex.freevpns.util

import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray

internal object MainStorageProvider : () -> MMKV {
    /**
     * Opens the multi-process "MAIN" store, encrypted with the native library version as key.
     */
    override fun invoke() = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE, Libv2ray.getLibraryVersion())
}
