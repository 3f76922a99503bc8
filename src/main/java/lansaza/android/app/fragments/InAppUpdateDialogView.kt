/*
 * A LinearLayout that inflates the update dialog layout and, on a button tap, asks the Play update
 * manager for the current update info. A success handler then finds the hosting Activity, logs a
 * click event and starts a flexible update flow.
 */
package lansaza.android.app.fragments

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import lansaza.android.app.R
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import ecommerce.plobalapps.shopify.common.PAEventLogger

class InAppUpdateDialogView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private val appUpdateManager: AppUpdateManager
    private lateinit var updateButton: Button

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_inappupdate, this, true)
        // The manager is assigned before bindViews attaches the click listener, so it always
        // exists by the time onUpdateClicked runs.
        appUpdateManager = AppUpdateManagerFactory.create(context.applicationContext)
        bindViews(view)
    }

    private fun bindViews(view: View) {
        updateButton = view.findViewById(R.id.btn_update)
        updateButton.setOnClickListener { onUpdateClicked() }
    }

    private fun onUpdateClicked() {
        // A listener is added only for success, so a failed info request leaves the tap with no
        // effect.
        appUpdateManager.appUpdateInfo.addOnSuccessListener(UpdateInfoHandler(this))
    }

    private class UpdateInfoHandler(private val view: InAppUpdateDialogView) : (AppUpdateInfo?) -> Unit {
        override fun invoke(info: AppUpdateInfo?) {
            handleUpdateInfo(info)
        }

        fun handleUpdateInfo(updateInfo: AppUpdateInfo?) {
            try {
                // The flow needs an Activity: the view's context, or the one a wrapper (a
                // dialog's theme) holds.
                var context = view.context
                // The loop stops at the first Activity or at a context that is not a wrapper. If
                // it finds no Activity, activity stays null and nothing is logged or started.
                while (context !is Activity && context is ContextWrapper) context = context.baseContext
                val activity = context as? Activity
                if (activity != null) {
                    PAEventLogger.getInstance(view.context)
                        .sendInAppUpdateClickedEvent(activity, "Profile", 21L)
                    // A flexible update with request code 4244
                    view.appUpdateManager.startUpdateFlowForResult(updateInfo!!, AppUpdateType.FLEXIBLE, activity, 4244)
                }
            } catch (e: Exception) {
                // Any exception is printed and dropped, including the one thrown when updateInfo
                // is null and reaches the !! operator.
                e.printStackTrace()
            }
        }
    }
}
