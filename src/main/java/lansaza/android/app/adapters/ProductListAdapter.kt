/*
 * Shows each product in Android's built-in two-line row, with the title on the first line and the
 * price on the second. The adapter keeps the caller's list itself, not a copy, so the caller must
 * notify the adapter after changing that list for the rows to update.
 */
package lansaza.android.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import privaza.android.baselib.model.ProductModel

/** A row of recommended products ([type]) on the screen [screen]: each one's title and price. */
class ProductListAdapter(private val context: Context, private val products: ArrayList<ProductModel>, private val type: String,
                         private val screen: String, private val settings: JSONObject?, private val showRating: Boolean) :
    RecyclerView.Adapter<ProductListAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.itemView.findViewById<TextView>(android.R.id.text1).text = products[position].title
        /**
         * The model's price string is shown as stored, with no currency formatting.
         */
        holder.itemView.findViewById<TextView>(android.R.id.text2).text = products[position].price
    }

    override fun getItemCount() = products.size
}
