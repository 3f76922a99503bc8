/*
 * Tests how push notifications are shown under Robolectric. Messages go through
 * PushMessagingService or straight to RemoteNotifier.show, and the tests read back what the shadow
 * NotificationManager posted and the intent tied to a tap. Each test first grants or denies the
 * notification permission, since the result of show depends on it.
 */
package com.evtavia.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import lansaza.android.app.MainMenuTypeThree
import lansaza.android.app.background.PushMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteNotifierTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A message carrying a title, a body and a link; the first and last tests send it.
     */
    private val sale = RemoteMessage.Builder("shop@fcm.googleapis.com").addData("title", "Winter sale")
        .addData("body", "20% off").addData("link", "https://www.example.com/sale").build()

    @Test
    fun pushMessageWithATitleIsShownAndItsTapOpensTheLink() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(PushMessagingService::class.java)
        // This message has no title, so it must not be posted; with the sale message after it,
        // exactly one notification is expected.
        service.onMessageReceived(RemoteMessage.Builder("shop@fcm.googleapis.com").addData("body", "no title").build())
        service.onMessageReceived(sale)

        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, shown.size)
        assertEquals("Winter sale", shown[0].extras.getString(Notification.EXTRA_TITLE))
        assertEquals("20% off", shown[0].extras.getString(Notification.EXTRA_TEXT))
        // The saved intent behind the pending intent shows that a tap opens the message's link as
        // a view action.
        val tap = shadowOf(shown[0].contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, tap.action)
        assertEquals("https://www.example.com/sale", tap.dataString)
    }

    @Test
    fun withoutALauncherActivityAMessageWithoutALinkIsShownWithNoTapDestination() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With this activity taken away and no link in the message, show has nothing to open on a
        // tap, so it still posts and returns true but sets no content intent.
        shadowOf(app.packageManager).removeActivity(ComponentName(app, MainMenuTypeThree::class.java))
        assertTrue(RemoteNotifier(RemoteMessage.Builder("shop@fcm.googleapis.com").addData("title", "Order shipped").build()).show(app))
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent)
    }

    @Test
    fun deniedNotificationPermissionReturnsFalse() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(RemoteNotifier(sale).show(app))
    }
}
