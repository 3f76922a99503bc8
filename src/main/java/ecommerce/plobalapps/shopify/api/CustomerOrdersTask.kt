package ecommerce.plobalapps.shopify.api

import android.content.Context
import com.shopify.buy3.Storefront
import ecommerce.plobalapps.shopify.buy3.executors.AppExecutors
import ecommerce.plobalapps.shopify.buy3.model.Customer
import ecommerce.plobalapps.shopify.buy3.model.ModelException
import ecommerce.plobalapps.shopify.buy3.requests.OrderDetailsRequest
import ecommerce.plobalapps.shopify.common.SDKUtility
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.prefs.Logger

/**
 * One page of the signed-in customer's orders, newest first, after the order of [cursor] ("" for
 * the first page). The listener gets, on the main thread, a ConfigModel with object1 the orders,
 * object2 the cursor of the page's last order (null for an empty page) and object3 whether more
 * pages follow; or the failure.
 */
class CustomerOrdersTask(private val context: Context, private val cursor: String, private val listener: TaskCallback) {

    fun start() {
        val executors = AppExecutors.getInstance()
        val request = OrderDetailsRequest(executors, SDKUtility.graphClient(), context, TAG)
        executors.networkIO().execute {
            try {
                val token = SDKUtility.getCustomer()?.customerAccessToken?.accessToken
                // reverse(true) gives newest first, and the empty first-page cursor becomes null
                // so "after" is not applied.
                val customer = SDKUtility.graphClient().query(Storefront.query { root ->
                    root.customer(token) { customer ->
                        customer.orders({ args -> args.first(PAGE_SIZE).reverse(true).after(cursor.ifEmpty { null }) }) { orders ->
                            orders.edges { edge -> edge.cursor().node(request.orderQuery()) }.pageInfo { it.hasNextPage() }
                        }
                    }
                }).customer ?: throw ModelException("No customer for the access token")
                val page = ConfigModel()
                page.object1 = customer.orders.edges.mapTo(ArrayList<Customer.Order>()) { request.toOrder(it.node) }
                // Passing this back as cursor loads the next page.
                page.object2 = customer.orders.edges.lastOrNull()?.cursor
                page.object3 = customer.orders.pageInfo.hasNextPage
                executors.mainThread().execute { listener.onTaskCompleted(page) }
            } catch (e: Exception) {
                // The failure is logged on the network thread and then reported on the main
                // thread.
                Logger.log(TAG, "orders not loaded: " + e.message)
                executors.mainThread().execute { listener.onTaskFailed(e) }
            }
        }
    }

    companion object {
        private const val TAG = "CustomerOrdersTask"
        /**
         * A page holds at most this many orders and may hold fewer.
         */
        const val PAGE_SIZE = 10
    }
}
