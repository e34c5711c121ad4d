/*
 * Keeps the process in the foreground while streaming by posting a low-importance notification on
 * the "stream" channel, with camera and microphone foreground types. The service is started and
 * stopped from outside, does no streaming work itself and cannot be bound.
 */
package id.web.aerostream.mobile.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.core.app.ServiceCompat

// Menjaga siaran tetap berjalan saat aplikasi di latar belakang
class StreamService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel("stream", "Siaran", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, "stream")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("AeroStream")
            .setContentText("Siaran sedang LIVE")
            .build()
        ServiceCompat.startForeground(this, 1, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        // Removes the ongoing notification as the service leaves the foreground.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
