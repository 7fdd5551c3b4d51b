/*
 * Builds a dialog in code with the terms text and one accept button. Only the button stores the
 * accepted flag, so a dialog cancelled any other way leaves the flag unset and the terms show
 * again.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.miredex.freevpns.R
import com.miredex.freevpns.util.TinyDB

/** The terms of use; accepting them is remembered, so CoreActivity stops showing them. */
class DialogTerms(activity: Activity) : Dialog(activity) {
    init {
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(48, 48, 48, 48)

        val terms = TextView(activity)
        terms.setText(R.string.terms_text)

        val accept = Button(activity)
        accept.setText(R.string.terms_accept)
        accept.setOnClickListener {
            TinyDB(activity).putBoolean("accept_button_dialog_netro", true)
            dismiss()
        }

        layout.addView(terms)
        layout.addView(accept)
        setContentView(layout)
    }
}
