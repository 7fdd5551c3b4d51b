/*
 * Typed view binding for the core screen. inflate builds the DrawerLayout root with no parent.
 * Each nested holder looks up its views under its own include root with requireViewById, so a
 * missing id throws while the binding is built instead of yielding null.
 */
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
    /**
     * MainInclude and its AppToolbar search only their own subtrees, so ids resolve inside each
     * include rather than across the drawer.
     */
    val mainInclude = MainInclude(root.requireViewById(R.id.mainInclude))

    class MainInclude(val root: View) {
        val appToolbar = AppToolbar(root.requireViewById(R.id.appToolbar))
        val bConnect: View = root.requireViewById(R.id.bConnect)
        val statusTv: TextView = root.requireViewById(R.id.statusTv)
        val loading: DonutProgress = root.requireViewById(R.id.loading)
        val imgConnect: ImageView = root.requireViewById(R.id.imgConnect)
        val tryServer: TextView = root.requireViewById(R.id.tryServer)
        val imgFlag: ImageView = root.requireViewById(R.id.imgFlag)
        val llCStatus: LinearLayout = root.requireViewById(R.id.llCStatus)
        val bShareApp: View = root.requireViewById(R.id.bShareApp)
    }

    class AppToolbar(val root: View) {
        val bOpenAllowedApps: View = root.requireViewById(R.id.bOpenAllowedApps)
        val bChangeLanguage: View = root.requireViewById(R.id.bChangeLanguage)
        val menu: View = root.requireViewById(R.id.menu)
    }

    companion object {
        /**
         * With a null parent and attachToRoot false, the root's layout_ attributes are ignored,
         * and the caller must attach root itself.
         */
        fun inflate(inflater: LayoutInflater) = ActivityCoreBinding(inflater.inflate(R.layout.activity_core, null, false) as DrawerLayout)
    }
}
