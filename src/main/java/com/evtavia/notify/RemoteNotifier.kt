package com.evtavia.notify

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evtavia.core.ServiceLocator
import com.google.firebase.messaging.RemoteMessage
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Builds and shows a push notification from a [RemoteMessage].
 *
 * ### Usage
 * ```kotlin
 * val notifier = RemoteNotifier(remoteMessage)
 * val shown = notifier.show(context)
 * ```
 *
 * - [show] creates the notification channel and posts the notification in one step, and returns
 *   `true` if it was shown or `false` when the message is not displayable or permission is denied.
 * - An optional image URL triggers a bitmap download with
 *   a 5-second hard timeout via cached thread pool; on timeout or error
 *   the notification is shown without an image.
 * - The tap destination is a click-action intent when the message has one,
 *   otherwise the app's launch intent. Both carry the message extras.
 *
 * @param message The parsed push notification payload.
 */
class RemoteNotifier(private val message: RemoteMessage) {

    /**
     * Creates the channel and posts the notification, and returns whether it was shown.
     *
     * Checks `POST_NOTIFICATIONS`; returns `false` if it is denied.
     *
     * 1. Creates the notification channel.
     * 2. Builds the notification via [NotificationCompat.Builder].
     * 3. Downloads and attaches a bitmap if an image URL is present.
     * 4. Posts the notification using a generated notification id.
     */
    fun show(context: Context): Boolean {
        // Messages that are not displayable return before the permission check and before any
        // channel is created.
        if (!NotificationParams.shouldDisplay(message)) return false
        // POST_NOTIFICATIONS is a runtime permission on API 33+.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false

        // The channel must exist before a notification is posted to its id; creating a channel
        // that already exists does not fail.
        createChannel(context)
        val builder = createBuilder(context)
        // Without an image URL no download or thread pool is started at all.
        NotificationParams.imageUrl(message)?.let { attachImage(it, builder) }

        // The id comes from the clock, so two notifications built in the same clock tick share an
        // id and the later one replaces the earlier.
        NotificationManagerCompat.from(context).notify(generateRequestCode(), builder.build())
        return true
    }

    private fun createChannel(context: Context) {
        val channelId = NotificationParams.channelId(message)
        val channel = NotificationChannelCompat.Builder(
            channelId,
            NotificationParams.importance(message),
        )
            .setName(NotificationParams.channelName(message))
            .setDescription(NotificationParams.channelDescription(message))
            .build()
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    private fun createBuilder(context: Context): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, NotificationParams.channelId(message))
            .setContentIntent(createContentIntent(context))
            .setSmallIcon(NotificationParams.smallIcon(message))
            .setContentTitle(NotificationParams.title(message))
            .setContentText(NotificationParams.body(message))
            .setColor(NotificationParams.color(message))
            .setPriority(NotificationParams.priority(message))
            .setVisibility(NotificationParams.visibility(message))
            .setAutoCancel(true)
        return builder
    }

    /**
     * Downloads the bitmap at [url] with a hard 5 000 ms timeout and attaches it
     * to [builder] as the large icon and as a `BigPictureStyle`. If the download
     * times out or fails the notification is shown without an image.
     *
     * Uses a cached thread pool; the timeout is enforced via [Future.get].
     */
    private fun attachImage(url: URL, builder: NotificationCompat.Builder) {
        val executor = Executors.newCachedThreadPool()
        var future: Future<Bitmap?>? = null
        try {
            future = executor.submit(Callable { downloadBitmap(url) })
            // Future.get blocks the calling thread for up to IMAGE_TIMEOUT_MS (5 000 ms), so
            // show() can take that long when a URL is present.
            val bitmap = future.get(IMAGE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            builder.setLargeIcon(bitmap)
            builder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon(null as Bitmap?),
            )
        } catch (e: TimeoutException) {
            ServiceLocator.logger().d("Image download timed out at ${IMAGE_TIMEOUT_MS}ms", e)
        } catch (e: InterruptedException) {
            ServiceLocator.logger().d("Image download interrupted: ${e.cause}", e)
            // Restores the interrupt flag cleared by the catch, so callers further up can still
            // see that the thread was interrupted.
            Thread.currentThread().interrupt()
        } catch (e: ExecutionException) {
            // A failure inside downloadBitmap, such as an IOException from openStream, arrives
            // wrapped here, and its cause holds the original error.
            ServiceLocator.logger().d("Image download failed: ${e.cause}", e)
        } finally {
            // cancel(true) interrupts a download still running after a timeout or interrupt, and
            // does nothing if the task already finished.
            future?.cancel(true)
            // Each call makes its own pool, so it is shut down here whatever the outcome, and no
            // idle thread is left behind per notification.
            executor.shutdown()
        }
    }

    /**
     * Builds the tap destination:
     * 1. Click action present → intent with extras, that action, the destination URI and this package.
     * 2. Fallback → launch the app's main Activity with extras.
     */
    private fun createContentIntent(context: Context): PendingIntent? {
        // The package name comes from the ServiceLocator context, not the context parameter, which
        // keeps the intent confined to this app's package.
        val packageName = ServiceLocator.platform().context().packageName

        // Only a non-null click action selects the deep link path, and every other message falls
        // back to the launch intent.
        if (NotificationParams.clickAction(message) != null) {
            val deepLinkIntent = Intent()
                .let { NotificationParams.putExtras(it, message) }
                .apply {
                    action = NotificationParams.clickAction(message)
                    data = NotificationParams.destination(message)
                    setPackage(packageName)
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
            // A distinct request code keeps this PendingIntent from matching an earlier one with
            // the same intent, which would otherwise be reused.
            return PendingIntent.getActivity(context, generateRequestCode(), deepLinkIntent, PENDING_INTENT_FLAGS)
        }

        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // notification then has no tap destination.
        val launchIntent = context.packageManager
            .getLaunchIntentForPackage(packageName)
            ?.apply {
                NotificationParams.putExtras(this, message)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        return launchIntent?.let { PendingIntent.getActivity(context, generateRequestCode(), it, PENDING_INTENT_FLAGS) }
    }

    companion object {
        /** Maximum time allowed for image download. */
        private const val IMAGE_TIMEOUT_MS = 5_000L

        /** PendingIntent flags: single-use + immutable. */
        private const val PENDING_INTENT_FLAGS = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE

        /** Derives a request code and notification id from the service clock. */
        private fun generateRequestCode(): Int = ServiceLocator.clock().now().toInt()

        /**
         * Opens a stream to the image URL, reads all bytes, and decodes
         * them into a [Bitmap].
         */
        private fun downloadBitmap(url: URL): Bitmap? {
            // The read timeout ends a stalled download, which an interrupt does not.
            val inputStream = url.openConnection().apply { connectTimeout = IMAGE_TIMEOUT_MS.toInt(); readTimeout = IMAGE_TIMEOUT_MS.toInt() }.getInputStream()
            // use closes the stream even when reading throws.
            val bytes = inputStream.use { it.readBytes() }
            // decodeByteArray returns null for bytes it cannot decode, and that null bitmap is
            // still attached.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }
}
