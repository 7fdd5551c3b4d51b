package com.miredex.freevpns.util

import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray

internal object SubStorageProvider : () -> MMKV {
    /**
     * Opens the multi-process "SUB" store, encrypted with the native library version as key.
     */
    override fun invoke() = MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE, Libv2ray.getLibraryVersion())
}
