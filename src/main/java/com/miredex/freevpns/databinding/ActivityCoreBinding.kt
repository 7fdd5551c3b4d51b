package com.miredex.freevpns.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.github.lzyzsd.circleprogress.DonutProgress
import com.miredex.freevpns.R

/** View binding of layout/activity_core. */
class ActivityCoreBinding private constructor(val root: DrawerLayout) {
    val slidingDrawerLayout: DrawerLayout = root
    val mainInclude = MainInclude(root.findViewById(R.id.mainInclude))

    class MainInclude(val root: View) {
        val appToolbar = AppToolbar(root.findViewById(R.id.appToolbar))
        val bConnect: View = root.findViewById(R.id.bConnect)
        val statusTv: TextView = root.findViewById(R.id.statusTv)
        val loading: DonutProgress = root.findViewById(R.id.loading)
        val imgConnect: ImageView = root.findViewById(R.id.imgConnect)
        val tryServer: TextView = root.findViewById(R.id.tryServer)
        val imgFlag: ImageView = root.findViewById(R.id.imgFlag)
        val llCStatus: LinearLayout = root.findViewById(R.id.llCStatus)
        val bShareApp: View = root.findViewById(R.id.bShareApp)
    }

    class AppToolbar(val root: View) {
        val bOpenAllowedApps: View = root.findViewById(R.id.bOpenAllowedApps)
        val bChangeLanguage: View = root.findViewById(R.id.bChangeLanguage)
        val menu: View = root.findViewById(R.id.menu)
    }

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityCoreBinding(inflater.inflate(R.layout.activity_core, null, false) as DrawerLayout)
    }
}
