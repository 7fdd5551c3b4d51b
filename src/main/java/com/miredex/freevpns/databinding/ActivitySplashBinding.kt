/*
 * Typed view binding for the splash screen. Every view is resolved eagerly with requireViewById,
 * which throws if an id is absent. The included footer and step indicator get their own holders,
 * rooted at their include views.
 */
package com.miredex.freevpns.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.miredex.freevpns.R

/** View binding of layout/activity_splash. */
class ActivitySplashBinding private constructor(val root: View) {
    val progressTv: TextView = root.requireViewById(R.id.progressTv)
    val imageView: ImageView = root.requireViewById(R.id.imageView)
    val reFetch: View = root.requireViewById(R.id.reFetch)
    val reFetchCard: View = root.requireViewById(R.id.reFetchCard)
    val reFetchText: TextView = root.requireViewById(R.id.reFetchText)
    /**
     * Footer and Steper search only inside their include roots, so their ids are looked up there
     * and not in the whole screen.
     */
    val footer = Footer(root.requireViewById(R.id.footer))
    val steper = Steper(root.requireViewById(R.id.steper))

    class Footer(val root: View) {
        val footerLayout: LinearLayout = root.requireViewById(R.id.footerLayout)
    }

    class Steper(val root: View) {
        val step1: ImageView = root.requireViewById(R.id.step1)
        val step2: ImageView = root.requireViewById(R.id.step2)
        val step3: ImageView = root.requireViewById(R.id.step3)
        val step4: ImageView = root.requireViewById(R.id.step4)
        val line1: View = root.requireViewById(R.id.line1)
        val line2: View = root.requireViewById(R.id.line2)
        val line3: View = root.requireViewById(R.id.line3)
    }

    companion object {
        /**
         * Inflated with no parent, so the caller attaches root, for example through
         * setContentView.
         */
        fun inflate(inflater: LayoutInflater) = ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false))
    }
}
