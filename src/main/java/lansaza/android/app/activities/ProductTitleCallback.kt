/*
 * Receives the result of a product fetch and, when the list is non-empty, writes the first
 * product's title into the given TextView and makes it visible.
 */
package lansaza.android.app.activities

import android.view.View
import android.widget.TextView

import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.ProductModel

class ProductTitleCallback internal constructor(productTitle: TextView) : TaskCallback {

    private var productTitleTextView: TextView

    init {
        this.productTitleTextView = productTitle
    }

    override fun onTaskCompleted(response: Any) {

        // The response is expected to be an ArrayList; a failed task leaves the view untouched.
        val pList = (response as java.util.ArrayList<*>)

        if (pList.size > 0) {
            productTitleTextView.setText((pList.get(0) as ProductModel).getTitle())
            productTitleTextView.visibility = View.VISIBLE
        }
    }

    override fun onTaskFailed(response: Any) {

    }
}
