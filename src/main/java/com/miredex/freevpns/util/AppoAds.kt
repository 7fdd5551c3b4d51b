/*
 * Static helpers that read server names from a '#'-separated remark with fixed fallbacks, decode
 * the encrypted app config once into AngApplication.app, check whether the VPN service runs, end
 * the app on rooted devices and open links. Service checks read the same multi-process settings
 * store used elsewhere.
 */
package com.miredex.freevpns.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.firebase.crashlytics.internal.common.CommonUtils
import com.google.gson.Gson
import com.miredex.freevpns.AngApplication
import com.miredex.freevpns.model.ConfigModel
import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray

class AppoAds {
    companion object {
        private val settingsStorage by lazy { MMKV.mmkvWithID(MmkvManager.ID_SETTING, MMKV.MULTI_PROCESS_MODE, MmkvManager.cryptKey()) }
        var appMMKV: MMKV = MMKV.defaultMMKV()

        fun getServerName(guid: String, num:Int): String {
            try
            {
                val pref = TinyDB(AngApplication.application.applicationContext)
                val remarks = pref.getString("remark")
                if (remarks.isNotEmpty())
                {
                    // For example, "a#b" splits to ["a","b"], so num 1 gives "b"; an out-of-range
                    // num throws and falls to the catch defaults.
                    val servers = remarks.split(Regex("#"))
                    return servers[num]
                }
                else{
                    when (num) {
                        0 -> return "japan"
                        1 -> return "4"
                    }
                }
            } catch(e:Exception)
            {
                when (num) {
                    0 -> return "japan"
                    1 -> return "4"
                }
            }
            // Reached only when num is neither 0 nor 1 on a fallback path.
            return ""
        }

        fun parseData(context: Activity)
        {
            // Decoding runs only once; later calls keep the existing AngApplication.app.
            if(AngApplication.app == null)
            {
                val gson = Gson()
                val pref = TinyDB(context)
                // The stored app_config is decrypted by Libv2ray, then parsed as JSON into
                // ConfigModel.
                val config = gson.fromJson(Libv2ray.decrypt(pref.getString("app_config")), ConfigModel::class.java)
                AngApplication.app = config.app
            }
    }

        /**
         * Is VPN service running
         * @param context
         */
        fun isRunningVpn(context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.className == "com.miredex.freevpns.service.V2RayVpnService") {
                    // A matching service counts as running only when pref_show_notification is
                    // true.
                    if(settingsStorage!=null && settingsStorage.decodeBool("pref_show_notification"))
                        return true
                }
            }
            return false
        }


        /**
         * VERY BASIC ROOT CHECKER
         */
        fun checkRoot(context: Activity): Boolean {
            // A rooted device closes the task stack and exits the process, so the return below
            // only gives false.
            if(CommonUtils.isRooted()) {
                context.finishAffinity()
                System.exit(0)
            }
            return CommonUtils.isRooted()
        }

        fun openLinkInBrowser(link: String, act: Activity) {
            act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
    }
}
