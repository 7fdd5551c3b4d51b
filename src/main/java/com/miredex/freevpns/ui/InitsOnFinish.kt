/*
 * Switches to the main dispatcher so initsOnFinishDelay runs on the UI thread.
 */
package com.miredex.freevpns.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CoreActivity.initsOnFinish() {
    withContext(Dispatchers.Main) {
        initsOnFinishDelay()
    }
}
