package com.miredex.freevpns.util

import com.tencent.mmkv.MMKV

internal object SubStorageProvider : () -> MMKV {
    /**
     * Opens the multi-process "SUB" store, encrypted with the pinned crypt key.
     */
    override fun invoke() = MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE, MmkvManager.cryptKey())
}
