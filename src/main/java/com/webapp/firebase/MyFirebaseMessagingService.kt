/*
 * Turns incoming push data messages that carry a title into a system notification whose tap opens
 * either a supplied link or the app's web view screen. onMessageReceived pulls the title, message
 * and link out of the data map and passes them to showNotification. showNotification builds the
 * notification and gets its tap action from createPendingIntent. Messages without a title go to
 * the base class instead.
 */
package com.webapp.firebase

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.webapp.R
import com.webapp.WebViewActivity
import com.webapp.isLogsEnabled

class MyFirebaseMessagingService : FirebaseMessagingService() {

  companion object {
    private const val TAG = "FirebaseMessaging"
    private const val TITLE = "title"
    private const val MESSAGE = "message"
    private const val LINK = "link"
 }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    // Only the title key selects this path; a missing message shows as empty text.
    if (remoteMessage.data.isNotEmpty() && remoteMessage.data.containsKey(TITLE)) {
      val data = remoteMessage.data
      val title = data[TITLE] ?: ""
      val message = data[MESSAGE] ?: ""
      val link = data[LINK]
      showNotification(title, message, link)
    } else {
      super.onMessageReceived(remoteMessage)
    }
  }

  private fun showNotification(title: String, message: String, link: String?) {
    val pendingIntent = createPendingIntent(link)
    val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val channelId = applicationContext.packageName

    val notificationBuilder = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.drawable.ic_small_icon)
        .setContentTitle(title)
        .setContentText(message)
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setContentIntent(pendingIntent)

    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The fixed id 0 means each new notification replaces the one already shown rather than
    // stacking beside it.
    notificationManager.notify(0, notificationBuilder.build())
  }

  private fun createPendingIntent(link: String?): PendingIntent {
    // An empty link is treated like a missing one, so the tap opens WebViewActivity instead of
    // viewing an empty URI.
    val intent = if (link.isNullOrEmpty()) {
      Intent(applicationContext, WebViewActivity::class.java)
    } else {
      Intent(Intent.ACTION_VIEW).setData(Uri.parse(link))
    }
    return PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT)
  }

  override fun onNewToken(token: String) {
    super.onNewToken(token)
    if (isLogsEnabled()) Log.d(TAG, "New token: $token")
  }
}
