/*
 * Opens the multi-process settings MMKV store with the MmkvManager crypt key.
 */
package com.miredex.freevpns.util

import com.tencent.mmkv.MMKV

internal object SettingsStorageProvider : () -> MMKV {
    override fun invoke() = MMKV.mmkvWithID(MmkvManager.ID_SETTING, MMKV.MULTI_PROCESS_MODE, MmkvManager.cryptKey())
}
