/*
 * Holds a cart's local-delivery choices as data-binding state: a URL, the chosen date and its
 * display text, the list of offered times, and the chosen time. Each setter stores the value first
 * and then calls notifyPropertyChanged with its own PropertyIds entry, so bound views refresh.
 * Serializable lets the whole object be passed at once.
 */
package privaza.android.baselib.model.integrations

import androidx.databinding.BaseObservable
import privaza.android.baselib.PropertyIds
import java.io.Serializable
import java.util.ArrayList

class CartLocalDeliveryModel : BaseObservable(), Serializable {

    companion object {
        /**
         * Fixing the id keeps the serialized form compatible only while this value stays the same.
         */
        private const val serialVersionUID = -1488186317184287748L
    }

    var url: String? = ""
        set(value) {
            field = value
            notifyPropertyChanged(PropertyIds.url)
        }

    /**
     * Unlike its neighbours this is non-null, so null cannot be assigned to it.
     */
    var selected_display_date: String = ""
        set(value) {
            field = value
            notifyPropertyChanged(PropertyIds.selected_display_date)
        }

    var selected_date: String? = ""
        set(value) {
            field = value
            notifyPropertyChanged(PropertyIds.selected_date)
        }

    /**
     * Starts as null rather than an empty list, so readers must handle null.
     */
    var timeListArrayList: ArrayList<String>? = null
        set(value) {
            field = value
            notifyPropertyChanged(PropertyIds.timeListArrayList)
        }

    var selected_time: String? = ""
        set(value) {
            field = value
            notifyPropertyChanged(PropertyIds.selected_time)
        }


}
