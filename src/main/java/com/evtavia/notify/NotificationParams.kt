/*
 * Reads a Firebase RemoteMessage into the values a notification is built from, without keeping any
 * state, so the getters can be called in any order. Each value comes from the notification payload
 * first, then from the data map, where an empty string counts as absent. Some getters then end at
 * a fixed default: the fallback channel id, a label string, the app icon, the default color or
 * private visibility. Only channelName and smallIcon reach the app context, through
 * ServiceLocator.
 */
package com.evtavia.notify

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evtavia.core.ServiceLocator
import com.google.firebase.messaging.RemoteMessage
import lansaza.android.app.R
import java.net.MalformedURLException
import java.net.URL

/**
 * What a push message asks to show: each value from its notification part, else from its data
 * (title, body, image, link, click_action, channel_id, channel_name, channel_description, icon,
 * color).
 */
object NotificationParams {

    private const val DEFAULT_CHANNEL_ID = "fcm_fallback_notification_channel"

    /**
     * Empty data values become null so each ?: chain falls through to the next source; a data
     * "title" of "" makes shouldDisplay false.
     */
    private fun data(message: RemoteMessage, key: String): String? = message.data[key]?.takeIf { it.isNotEmpty() }

    private fun isHighPriority(message: RemoteMessage) = message.priority == RemoteMessage.PRIORITY_HIGH

    /** Only a message with a title is shown. */
    fun shouldDisplay(message: RemoteMessage): Boolean = !title(message).isNullOrEmpty()

    fun title(message: RemoteMessage): String? = message.notification?.title ?: data(message, "title")

    fun body(message: RemoteMessage): String? = message.notification?.body ?: data(message, "body")

    fun imageUrl(message: RemoteMessage): URL? {
        // The notification image wins over data "image", and a string URL cannot parse (for
        // example one with no protocol) gives null instead of throwing.
        val url = message.notification?.imageUrl?.toString() ?: data(message, "image") ?: return null
        return try {
            URL(url)
        } catch (e: MalformedURLException) {
            null
        }
    }

    /**
     * Never null: a message naming no channel goes to the fallback channel id.
     */
    fun channelId(message: RemoteMessage): String =
        message.notification?.channelId ?: data(message, "channel_id") ?: DEFAULT_CHANNEL_ID

    /**
     * Only a high-priority delivery maps to high channel importance; normal priority and any other
     * value map to default.
     */
    fun importance(message: RemoteMessage): Int =
        if (isHighPriority(message)) NotificationManagerCompat.IMPORTANCE_HIGH else NotificationManagerCompat.IMPORTANCE_DEFAULT

    fun channelName(message: RemoteMessage): CharSequence? = data(message, "channel_name")
        ?: ServiceLocator.platform().context().getString(R.string.fcm_fallback_notification_channel_label)

    fun channelDescription(message: RemoteMessage): String? = data(message, "channel_description")

    /** The drawable the message names, else the app's icon. */
    @DrawableRes
    fun smallIcon(message: RemoteMessage): Int {
        val context = ServiceLocator.platform().context()
        val name = message.notification?.icon ?: data(message, "icon")
        // getIdentifier returns 0 when the app package has no drawable of that name, and 0 also
        // marks "no name", so both cases end at the app icon.
        val id = if (name == null) 0 else context.resources.getIdentifier(name, "drawable", context.packageName)
        return if (id != 0) id else context.applicationInfo.icon
    }

    fun color(message: RemoteMessage): Int {
        // Color.parseColor takes forms such as "#RRGGBB"; a string it rejects throws
        // IllegalArgumentException and ends at COLOR_DEFAULT.
        val color = message.notification?.color ?: data(message, "color") ?: return NotificationCompat.COLOR_DEFAULT
        return try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            NotificationCompat.COLOR_DEFAULT
        }
    }

    /**
     * A priority set on the notification payload wins over the message's delivery priority.
     */
    fun priority(message: RemoteMessage): Int = message.notification?.notificationPriority
        ?: if (isHighPriority(message)) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT

    fun visibility(message: RemoteMessage): Int = message.notification?.visibility ?: NotificationCompat.VISIBILITY_PRIVATE

    /** The tap's action: the message's click action, else viewing its link; null opens the app. */
    fun clickAction(message: RemoteMessage): String? = message.notification?.clickAction
        ?: data(message, "click_action") ?: destination(message)?.let { Intent.ACTION_VIEW }

    /**
     * The notification link is already a Uri; a data "link" goes through Uri.parse, which does not
     * validate it.
     */
    fun destination(message: RemoteMessage): Uri? = message.notification?.link ?: data(message, "link")?.let { Uri.parse(it) }

    /** Puts the message's data on the tap's intent. */
    fun putExtras(intent: Intent, message: RemoteMessage): Intent {
        // Every data entry is copied as a string extra, including keys read above such as "title",
        // and it replaces any extra of the same key.
        for ((key, value) in message.data) intent.putExtra(key, value)
        return intent
    }
}
