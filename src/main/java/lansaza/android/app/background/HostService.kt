package lansaza.android.app.background

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import ecommerce.plobalapps.shopify.api.CheckoutTask
import ecommerce.plobalapps.shopify.common.GetConfigHandlerNew
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.search.SearchService
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import lansaza.android.app.R
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.CategoryModel
import privaza.android.baselib.model.FilterModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.prefs.LocalStorage

/**
 * The background service the activities bind: each Message's what-code names a request, its
 * data the arguments, and the answer goes back to the Message's replyTo as a Message with the
 * same what-code (a wishlist add, 10, is answered with 43, a checkout, 43, with 10) and
 * "REQUEST_STATUS" in its data.
 */
class HostService : Service() {

    /**
     * The handler runs on the main looper, so requests are taken one at a time on the main thread.
     */
    private val messenger = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // A message without replyTo has nowhere to be answered, so it is dropped unanswered.
            val replyTo = msg.replyTo ?: return
            // Filters and checkout answer later, through reply(), so they return before the shared
            // answer below.
            if (msg.what == 33) return filterList(msg.data, replyTo)
            if (msg.what == CHECKOUT) return checkout(msg.data, replyTo)
            val answer = Bundle()
            var what = msg.what
            if (msg.what == WISHLIST_ADD) {
                // The product goes to the wishlist; the answer (what-code 43) tells where it was
                // before (ID -1: it was not there).
                val product = msg.data.getParcelable<ProductModel>(getString(R.string.wish_list))!!
                // A request without VARIANT uses the empty variant.
                val variant = msg.data.getString("VARIANT", "")
                val storage = LocalStorage.getInstance(this@HostService)
                // The index is read before addToWishlist, so it tells where the product was before
                // this add.
                answer.putInt("ID", storage.getWishlistIndex(product, variant))
                storage.addToWishlist(product, variant)
                answer.putBoolean("REQUEST_STATUS", true)
                what = WISHLIST_REPLY
            } else {
                // Any other what-code is answered under its own code, with REQUEST_STATUS false
                // and a message.
                answer.putBoolean("REQUEST_STATUS", false)
                answer.putString("message", "unsupported request " + msg.what)
            }
            val reply = Message.obtain(null, what)
            reply.data = answer
            try {
                replyTo.send(reply)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    })

    /**
     * 33: the filters for the category or the keywords of the request (the facets of the product
     * list integration it names, else the shop's), as getString(list) with TAG getString(list);
     * REQUEST_STATUS false when there are none.
     */
    private fun filterList(request: Bundle, replyTo: Messenger) {
        val keywords = request.getString(getString(R.string.keywords), "")
        // Without a category in the request, an empty CategoryModel is searched.
        val category = request.getParcelable(getString(R.string.categorymodel)) ?: CategoryModel()
        val search = SearchService.sharedInstance
        ((request.getSerializable(getString(R.string.integrations)) as IntegrationsModel?)?.let { Single.just(it) }
            ?: GetConfigHandlerNew.getPLPConfig(this).firstOrError().map { it.object1 as IntegrationsModel })
            .flatMap {
                // Empty keywords means a category search; any keywords mean a keyword search.
                if (keywords.isEmpty()) search.searchByCategory(this, it, category, "1", "", "", true, null).firstOrError()
                else search.searchProducts(this, it, keywords, "1", "", true, null).firstOrError()
            }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ config ->
                @Suppress("UNCHECKED_CAST")
                val filters = config.object5 as ArrayList<FilterModel>?
                val answer = Bundle()
                // The list is put even when it is null; only REQUEST_STATUS says whether there are
                // filters.
                answer.putBoolean("REQUEST_STATUS", !filters.isNullOrEmpty())
                answer.putString("TAG", getString(R.string.list))
                answer.putParcelableArrayList(getString(R.string.list), filters)
                // observeOn puts the answer on the main thread.
                reply(replyTo, 33, answer)
            }, {
                // A failure in the config or the search is answered with status false and the
                // error's message.
                reply(replyTo, 33, Bundle().apply { putBoolean("REQUEST_STATUS", false); putString("message", it.message) })
            })
    }

    /**
     * 43: the checkout the web view opens; with "needToCreateCheckout" it is made first from the
     * cart, the customer's address and the request's integrations and "order_attributes".
     */
    private fun checkout(request: Bundle, replyTo: Messenger) {
        // Without needToCreateCheckout (absent reads as false), success is answered at once.
        if (!request.getBoolean("needToCreateCheckout")) return reply(replyTo, CHECKOUT_REPLY, Bundle().apply { putBoolean("REQUEST_STATUS", true) })
        @Suppress("UNCHECKED_CAST")
        CheckoutTask(-1, null, this, SDKUtility.getCustomer()?.address, "",
            request.getSerializable(getString(R.string.integrations)) as ArrayList<IntegrationsModel>?,
            request.getSerializable("order_attributes") as HashMap<String, String>?, "", "", object : TaskCallback {
                override fun onTaskCompleted(response: Any) = reply(replyTo, CHECKOUT_REPLY, Bundle().apply { putBoolean("REQUEST_STATUS", true) })
                override fun onTaskFailed(response: Any) = reply(replyTo, CHECKOUT_REPLY,
                    Bundle().apply { putBoolean("REQUEST_STATUS", false); putString("message", response.toString()) })
            }).execute()
    }

    /**
     * Failed sends are logged only; nothing is retried.
     */
    private fun reply(replyTo: Messenger, what: Int, answer: Bundle) {
        val reply = Message.obtain(null, what)
        reply.data = answer
        try {
            replyTo.send(reply)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Every client binds the same messenger and so the same handler.
     */
    override fun onBind(intent: Intent): IBinder = messenger.binder

    companion object {
        /**
         * Request and reply codes are crossed: a client reads 43 as a wishlist answer and 10 as a
         * checkout answer.
         */
        const val WISHLIST_ADD = 10
        const val WISHLIST_REPLY = 43
        const val CHECKOUT = 43
        const val CHECKOUT_REPLY = 10
    }
}
