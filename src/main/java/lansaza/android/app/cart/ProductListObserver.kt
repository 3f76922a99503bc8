/*
 * Redraws the product list when a load succeeds; the adapter's data is not changed here, only
 * notified.
 */
package lansaza.android.app.cart

import lansaza.android.app.adapters.ProductListAdapter
import java.util.ArrayList
import privaza.android.baselib.model.ProductModel

/** Observer for the product list: refreshes the adapter once loading succeeds. */
internal class ProductListObserver(
        private val cartFragment: CartFragment,
        private val adapter: ProductListAdapter
) : Function1<Resource<ArrayList<ProductModel>>, Unit> {

    /**
     * Being a function lets this be passed where a (Resource) -> Unit is expected.
     */
    override fun invoke(resource: Resource<ArrayList<ProductModel>>) {
        onProductsLoaded(resource)
    }

    fun onProductsLoaded(event: Resource<ArrayList<ProductModel>>) {
        when (event.status) {
            // Other statuses are ignored, leaving the list as it is.
            ResourceStatus.SUCCESS -> {
                adapter.notifyDataSetChanged()
            }

            else -> {
            }
        }
    }
}
