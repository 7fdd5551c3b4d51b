/*
 * Publishes the Application instance in onCreate for code that has no Context, and sets up MMKV,
 * which every store opened later needs.
 */
package com.miredex.freevpns

import android.app.Application
import android.os.CountDownTimer
import com.miredex.freevpns.model.App
import com.tencent.mmkv.MMKV

class AngApplication : Application() {
    companion object {
        lateinit var application: AngApplication
        var app: App? = null
        var adsTimer: CountDownTimer? = null
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        MMKV.initialize(this)
    }
}
