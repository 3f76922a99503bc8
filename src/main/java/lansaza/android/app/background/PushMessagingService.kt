package lansaza.android.app.background

import com.evtavia.notify.RemoteNotifier
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The app's push messaging service: shows each message that reaches the app as a notification.
 */
class PushMessagingService : FirebaseMessagingService() {

    /**
     * Every message that arrives is shown; none is filtered out here.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        RemoteNotifier(message).show(this)
    }
}
