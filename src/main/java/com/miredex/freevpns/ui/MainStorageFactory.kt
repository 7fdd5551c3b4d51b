package com.miredex.freevpns.ui

import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray

object MainStorageFactory: () -> MMKV {
    override fun invoke(): MMKV {
        // Multi-process mode lets other processes share the store, and the third argument is the
        // encryption key.
        return MMKV.mmkvWithID(
            "MAIN", MMKV.MULTI_PROCESS_MODE, Libv2ray.getLibraryVersion()
        )
    }
}
