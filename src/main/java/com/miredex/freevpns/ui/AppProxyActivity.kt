/*
 * Restores the saved package set as checks and rewrites the set on every tap. V2RayVpnService
 * reads the same key when it builds the interface.
 */
package com.miredex.freevpns.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.miredex.freevpns.util.SettingsStorageProvider

/** Lists the installed apps with a check each; the chosen ones go through the VPN. */
class AppProxyActivity : BaseActivity() {
    companion object {
        const val KEY_APPS = "pref_per_app_proxy_set"
    }

    private val settingsStorage by lazy(SettingsStorageProvider)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sorting fixes the order, so list row i is apps[i] both when the checks are restored and
        // when they are saved.
        val apps = packageManager.getInstalledApplications(0).sortedBy { it.packageName }
        val chosen = settingsStorage.getStringSet(KEY_APPS, null) ?: emptySet<String>()
        val list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, apps.map { it.loadLabel(packageManager) })
        apps.forEachIndexed { i, app -> list.setItemChecked(i, app.packageName in chosen) }
        list.setOnItemClickListener { _, _, _, _ ->
            val checked = apps.filterIndexed { i, _ -> list.isItemChecked(i) }.map { it.packageName }
            // Unchecking every app stores an empty set, which the service treats like no set and
            // so routes every app.
            settingsStorage.edit().putStringSet(KEY_APPS, checked.toMutableSet()).apply()
        }
        setContentView(list)
    }
}
