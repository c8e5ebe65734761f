/*
 * Click listener that cancels the dialog it was built with, whichever view was clicked.
 */
package com.app.gdca

import android.app.Dialog
import android.view.View

internal class ShowRequiredSignupCloseListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.cancel()
    }
}
