/*
 * Shows a single switch for push notifications. The stored setting is read when the view is built
 * by calling pushNotificationSetting with false flags. Each toggle writes the new value back by
 * calling it with true and the switch state, and reports it to the event logger. The screen is
 * tracked when the view is created, and viewCache is cleared when the view is destroyed.
 */
package lansaza.android.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import lansaza.android.app.R
import lansaza.android.app.adapter.AnalyticsTracker
import lansaza.android.app.databinding.FragmentSettingsBinding
import ecommerce.plobalapps.shopify.common.PAEventLogger

class SettingsFragment : BaseAppFragment() {

    private var binding: FragmentSettingsBinding? = null

    override fun onCreateView(mInflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {

        AnalyticsTracker.log(logTag + "onCreateView")

        binding = DataBindingUtil.inflate(mInflater, R.layout.fragment_settings, group, false)
        binding!!.notificationSwitch.isChecked = settings.pushNotificationSetting(false, false)

        // Changes are saved immediately on every toggle; there is no separate save step.
        binding!!.notificationSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            settings.pushNotificationSetting(true, isChecked)
            PAEventLogger.getInstance(fragmentActivity).setUsersNotification(fragmentActivity, isChecked)
        }

        settings.trackScreen(getString(R.string.settings), activity)

        return binding!!.root
    }

    override fun onResume() {

        AnalyticsTracker.log(logTag + "onResume")

        super.onResume()
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    companion object {
        private val logTag = "Settings-"
    }


}
