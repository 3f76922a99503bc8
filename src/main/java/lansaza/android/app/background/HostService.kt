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
import lansaza.android.app.R
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.prefs.LocalStorage

/**
 * The background service the activities bind: each Message's what-code names a request, its
 * data the arguments, and the answer goes back to the Message's replyTo as a Message with the
 * same what-code (a wishlist add, 10, is answered with 43) and "REQUEST_STATUS" in its data.
 */
class HostService : Service() {

    private val messenger = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val replyTo = msg.replyTo ?: return
            val answer = Bundle()
            var what = msg.what
            if (msg.what == WISHLIST_ADD) {
                // The product goes to the wishlist; the answer (what-code 43) tells where it was
                // before (ID -1: it was not there).
                val product = msg.data.getParcelable<ProductModel>(getString(R.string.wish_list))!!
                val variant = msg.data.getString("VARIANT", "")
                val storage = LocalStorage.getInstance(this@HostService)
                answer.putInt("ID", storage.getWishlistIndex(product, variant))
                storage.addToWishlist(product, variant)
                answer.putBoolean("REQUEST_STATUS", true)
                what = WISHLIST_REPLY
            } else {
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

    override fun onBind(intent: Intent): IBinder = messenger.binder

    companion object {
        const val WISHLIST_ADD = 10
        const val WISHLIST_REPLY = 43
    }
}
