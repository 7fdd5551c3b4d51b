package com.miredex.freevpns.util

import com.tencent.mmkv.MMKV

internal object MainStorageProvider : () -> MMKV {
    /**
     * Opens the multi-process "MAIN" store, encrypted with the pinned crypt key.
     */
    override fun invoke() = MMKV.mmkvWithID(MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE, MmkvManager.cryptKey())
}
