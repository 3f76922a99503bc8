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

/**
 * The background service the activities bind: each Message's what-code names a request, its
 * data the arguments, and the answer goes back to the Message's replyTo as a Message with the
 * same what-code and "REQUEST_STATUS" in its data.
 */
class HostService : Service() {

    private val messenger = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val replyTo = msg.replyTo ?: return
            val answer = Bundle()
            answer.putBoolean("REQUEST_STATUS", false)
            answer.putString("message", "unsupported request " + msg.what)
            val reply = Message.obtain(null, msg.what)
            reply.data = answer
            try {
                replyTo.send(reply)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    })

    override fun onBind(intent: Intent): IBinder = messenger.binder
}
