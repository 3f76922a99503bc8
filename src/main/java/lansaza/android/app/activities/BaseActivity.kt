/*
 * Gives each screen lazily built trackers and preferences, a disposable bag cleared on destroy,
 * the options menu with its cart badge, and a Messenger link to HostService. The link is held only
 * between onStart and onStop. sendMessage sends at once while a Messenger is held and otherwise
 * queues the message. The queue is sent in order when the service connects, and only then is
 * onServiceBound called.
 */
package lansaza.android.app.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.view.Menu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import ecommerce.plobalapps.shopify.common.PAEventLogger
import io.reactivex.disposables.CompositeDisposable
import lansaza.android.app.R
import lansaza.android.app.background.HostService
import org.json.JSONObject
import privaza.android.baselib.prefs.AnalyticsTracker
import privaza.android.baselib.prefs.SecurePrefs

/**
 * Base of the app's activities: shared helpers, the options menu with search and cart, and the
 * bound HostService that sendMessage/sendToHost relay requests to.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Built on first access, so a screen that never uses one does not create it.
     */
    val analytics: AnalyticsTracker by lazy { AnalyticsTracker.getInstance(this) }
    val prefs: SecurePrefs by lazy { SecurePrefs(this, packageName) }
    val analyticsHelper: PAEventLogger by lazy { PAEventLogger.getInstance(this) }
    val compositeDisposable = CompositeDisposable()
    /**
     * Set only in onCreateOptionsMenu when the cart item has an action view. Reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var cartBadge: TextView

    private var service: Messenger? = null
    private val pending = ArrayList<Message>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val messenger = Messenger(binder)
            service = messenger
            // Queued messages go out in the order they were sent, then the queue is emptied so
            // none is sent twice.
            pending.forEach { messenger.send(it) }
            pending.clear()
            onServiceBound(name, binder)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // After an unexpected disconnect, later requests queue until the service connects
            // again.
            service = null
        }
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(Intent(this, HostService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        unbindService(connection)
        // unbindService does not call onServiceDisconnected, so the reference is dropped here.
        // Requests made while stopped queue until the next onStart binds again.
        service = null
        super.onStop()
    }

    override fun onDestroy() {
        // clear() disposes every subscription added by subclasses.
        compositeDisposable.clear()
        super.onDestroy()
    }

    /**
     * Called once the host service is bound.
     */
    open fun onServiceBound(name: ComponentName, binder: IBinder) {
    }

    /**
     * Sends request [what] with [bundle] to the host service; its answer comes to [messenger].
     * Requests made before the service is bound are sent once it is.
     */
    fun sendMessage(what: Int, bundle: Bundle?, messenger: Messenger?) {
        val message = Message.obtain(null, what)
        // A null bundle becomes an empty one, so the service always gets data.
        message.data = bundle ?: Bundle()
        message.replyTo = messenger
        service?.send(message) ?: pending.add(message)
    }

    fun sendToHost(what: Int, bundle: Bundle?, messenger: Messenger?) = sendMessage(what, bundle, messenger)

    fun setToolbarTitle(title: CharSequence) {
        supportActionBar?.title = title
    }

    fun openExternalLink(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        // Without an action view, the badge stays unset and no click opens the cart.
        menu.findItem(R.id.action_cart)?.actionView?.let { view ->
            cartBadge = view.findViewById(R.id.cart_custom_menu_textView)
            view.setOnClickListener { openCart() }
        }
        return true
    }

    private fun openCart() {
        // Container "2" makes MainActivityContainer show CartFragment.
        val feature = JSONObject().put("container_id", "2").put("feature_name", getString(R.string.cart))
        startActivity(Intent(this, MainActivityContainer::class.java).putExtra("feature_details", feature.toString()))
    }
}
