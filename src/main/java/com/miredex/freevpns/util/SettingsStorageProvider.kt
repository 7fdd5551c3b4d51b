package com.miredex.freevpns.util

import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray

internal object SettingsStorageProvider : () -> MMKV {
    /**
     * Same "SETTING" id and key that AppENV and AppoAds open, so all share data.
     */
    override fun invoke() = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE, Libv2ray.getLibraryVersion())
}
