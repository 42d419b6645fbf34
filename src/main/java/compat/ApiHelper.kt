package compat

import android.view.View

object ApiHelper {
    // Needs API 33; the caller checks the level.
    fun prepareView(view: View) {
        view.isAutoHandwritingEnabled = false
    }
}
