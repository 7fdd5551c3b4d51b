/*
 * Base for the app's activities. Before any resources load, it wraps the context in the locale
 * stored under "language". It also adds small log and toast helpers.
 */
package com.miredex.freevpns.ui

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.miredex.freevpns.util.TinyDB
import java.util.Locale

open class BaseActivity : AppCompatActivity() {

    /** Applies the language chosen in CustomLanguageDialog, if any. */
    override fun attachBaseContext(newBase: Context) {
        val language = TinyDB(newBase).getString("language")
        // With no stored choice the base context is used unchanged; with "fa", the wrapped context
        // resolves Persian resources.
        if (language.isEmpty()) return super.attachBaseContext(newBase)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale(language))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    fun iLog(step: String) {
        Log.i("FreeVPNs", "step $step")
    }

    fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}
