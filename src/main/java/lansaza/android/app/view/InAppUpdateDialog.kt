package lansaza.android.app.view

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import lansaza.android.app.R

/**
 * Shows an app-update layout in a dialog; its update button dismisses the dialog and runs the
 * listener.
 */
class InAppUpdateDialog(
    private val activity: FragmentActivity,
    private val layoutRes: Int,
    private val parent: View?,
    private val listener: View.OnClickListener
) {
    fun show() {
        // A parent that is not a ViewGroup is passed as null. attachToRoot is false because the
        // dialog, not the parent, takes the view.
        val view = LayoutInflater.from(activity).inflate(layoutRes, parent as? ViewGroup, false)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        // The layout must contain btn_update, or this lookup fails.
        view.findViewById<View>(R.id.btn_update).setOnClickListener {
            // The dialog closes before the listener runs, and the listener receives the button as
            // its view.
            dialog.dismiss()
            listener.onClick(it)
        }
        dialog.show()
    }
}
