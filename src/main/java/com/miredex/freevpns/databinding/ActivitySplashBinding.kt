package com.miredex.freevpns.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.miredex.freevpns.R

/** View binding of layout/activity_splash. */
class ActivitySplashBinding private constructor(val root: View) {
    val progressTv: TextView = root.findViewById(R.id.progressTv)
    val imageView: ImageView = root.findViewById(R.id.imageView)
    val reFetch: View = root.findViewById(R.id.reFetch)
    val reFetchCard: View = root.findViewById(R.id.reFetchCard)
    val reFetchText: TextView = root.findViewById(R.id.reFetchText)
    val footer = Footer(root.findViewById(R.id.footer))
    val steper = Steper(root.findViewById(R.id.steper))

    class Footer(val root: View) {
        val footerLayout: LinearLayout = root.findViewById(R.id.footerLayout)
    }

    class Steper(val root: View) {
        val step1: ImageView = root.findViewById(R.id.step1)
        val step2: ImageView = root.findViewById(R.id.step2)
        val step3: ImageView = root.findViewById(R.id.step3)
        val step4: ImageView = root.findViewById(R.id.step4)
        val line1: View = root.findViewById(R.id.line1)
        val line2: View = root.findViewById(R.id.line2)
        val line3: View = root.findViewById(R.id.line3)
    }

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false))
    }
}
