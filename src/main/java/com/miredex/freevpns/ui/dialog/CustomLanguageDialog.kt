/*
 * The list shows the map's values. The tapped index picks the key by position, which holds because
 * linkedMapOf keeps insertion order: index 1 stores "fa". The new locale applies only to contexts
 * that BaseActivity attaches afterwards.
 */
package com.miredex.freevpns.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.miredex.freevpns.R
import com.miredex.freevpns.util.TinyDB

/** Lists the languages the app has strings for; a choice is stored for BaseActivity and onChanged runs. */
class CustomLanguageDialog(private val context: Context, private val onChanged: () -> Unit) {
    private val languages = linkedMapOf("en" to "English", "fa" to "فارسی")

    fun showLanguageDialog() {
        AlertDialog.Builder(context)
            .setTitle(R.string.change_language)
            .setItems(languages.values.toTypedArray()) { dialog, which ->
                TinyDB(context).putString("language", languages.keys.elementAt(which))
                dialog.dismiss()
                onChanged()
            }
            .show()
    }
}
