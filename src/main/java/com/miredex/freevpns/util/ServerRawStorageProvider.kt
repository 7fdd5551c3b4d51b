package com.miredex.freevpns.util

import com.tencent.mmkv.MMKV

internal object ServerRawStorageProvider : () -> MMKV {
    /**
     * Opens the multi-process "SERVER_RAW" store, encrypted with the pinned crypt key.
     */
    override fun invoke() = MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE, MmkvManager.cryptKey())
}
