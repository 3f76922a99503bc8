/*
 * Shows each order line item as a card in a RecyclerView. createHolder inflates the
 * order_confirm_item binding and looks up the AnalyticsTracker, and bindHolder fills in the title,
 * the variant with quantity, the options, the formatted price and the product image. bindHolder
 * reads analyticsTracker, which is assigned only in createHolder, so a holder must be created
 * before any bind; RecyclerView always creates a holder before binding it.
 */
package lansaza.android.app.adapter2

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import lansaza.android.app.R
import lansaza.android.app.databinding.OrderConfirmItemBinding

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import ecommerce.plobalapps.shopify.buy3.model.LineItem

import kotlin.math.roundToInt

import privaza.android.baselib.prefs.AnalyticsTracker

class LineItemAdapter(private val orderItemList: ArrayList<LineItem>, private val activity: Context,private var currency : String ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var activityContext: Context? = null
    private var appContext: Context? = null
    private var lastPosition = -1
    /**
     * Reading this before createHolder has run throws UninitializedPropertyAccessException.
     */
    lateinit var analyticsTracker: AnalyticsTracker


    class OrderViewHolder(binding: OrderConfirmItemBinding) : RecyclerView.ViewHolder(binding.root) {
        var binding = binding
            private set
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(group, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because this adapter has a single view type and every holder comes from
        // createHolder.
        bindHolder(holder as OrderViewHolder, position)
    }

    fun createHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        this.activityContext = activity
        this.appContext = activity
        analyticsTracker = AnalyticsTracker.getInstance(activity.applicationContext)
        val binding = DataBindingUtil.inflate<OrderConfirmItemBinding>(LayoutInflater.from(parent.context), R.layout.order_confirm_item, parent, false)

        return OrderViewHolder(binding)
    }


    fun bindHolder(holder: OrderViewHolder, position: Int) {
        // Each card is sized to 70% of the screen width and rounded; for example, a 1080 px screen
        // gives 756 px.
        holder.binding.itemContainer.layoutParams.width = (analyticsTracker.getScreenWidth() * 0.7).roundToInt()
        val item = orderItemList[position]



        holder.binding.titleText.setText(item.title)

        // Joins the variant and the quantity on one line, for example "Large  |  Qty:2".
        holder.binding.variantText.setText(item.variantTitle + "  |  Qty:" + item.quantity)


        // The options row is shown only when the item has at least one option, and it is collapsed
        // otherwise.
        if (item.options.size > 0) {
            holder.binding.optionsText.setVisibility(View.VISIBLE)
            holder.binding.optionsText.setText(item.options.toString())
        } else
            holder.binding.optionsText.setVisibility(View.GONE)

        if (item.price != null)
            // The price's string form is passed to the tracker, which produces the displayed text.
            holder.binding.priceText.text = analyticsTracker.formatPrice(item.price.toString())

        if (item.quantity > 1) {
            holder.binding.quantityText.visibility = View.GONE
            holder.binding.quantityText.text = item.quantity.toString()
        } else
            holder.binding.quantityText.visibility = View.GONE


        // Both listener callbacks hide the progress indicator and return false. Returning false
        // lets Glide carry on with its default handling, so the image or the error state is still
        // applied to productImage.
        if (item.image?.getSrc() != null) {
            Glide.with(activity).load(item.image.getSrc())
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            holder.binding.imageProgress.visibility = View.GONE
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            holder.binding.imageProgress.visibility = View.GONE
                            return false
                        }
                    })
                    .into(holder.binding.productImage)

        } else {
            // When there is no image source, nothing is loaded, so the progress indicator is
            // hidden straight away.
            holder.binding.imageProgress.visibility = View.GONE
        }
    }


    override fun getItemCount(): Int {
        return orderItemList.size
    }





}
