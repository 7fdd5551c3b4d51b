/*
 * Opens the main MMKV store by MmkvManager.ID_MAIN in multi-process mode, with
 * MmkvManager.cryptKey() as its crypt key.
 */
package com.miredex.freevpns.ui

import com.miredex.freevpns.util.MmkvManager
import com.tencent.mmkv.MMKV

object MainStorageFactory: () -> MMKV {
    override fun invoke(): MMKV {
        return MMKV.mmkvWithID(
            MmkvManager.ID_MAIN, MMKV.MULTI_PROCESS_MODE, MmkvManager.cryptKey()
        )
    }
}
