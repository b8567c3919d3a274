package cloud.fenrevan.evds

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import cloud.fenrevan.evds.obd.ObdLink

/**
 * Keeps the link alive with the app in the background: a foreground service whose notification
 * shows the latest reading. It holds [KeepAlive] while it runs and stops once the link is idle.
 */
class LiveLinkService : Service() {

    private val onState: (ObdLink.State) -> Unit = { if (it == ObdLink.State.IDLE) stopSelf() }

    override fun onCreate() {
        super.onCreate()
        KeepAlive.acquire(HOLDER)
        ObdLink.addStateListener(onState)
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = null
        ObdLink.removeStateListener(onState)
        KeepAlive.release(HOLDER)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(): Notification {
        val s = LiveStore.current()
        return NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
            .setSmallIcon(R.drawable.ic_stat_live)
            .setContentTitle(s?.optString("vehicle")?.ifEmpty { null } ?: getString(R.string.app_name))
            .setContentText(s?.optString("summary")?.ifEmpty { null } ?: LiveStore.status(s))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        private const val HOLDER = "live-link"
        private const val NOTIFICATION_ID = 1

        @Volatile private var running: LiveLinkService? = null

        /** Posts the notification again with the newest snapshot; nothing when not running. */
        fun refresh() {
            val svc = running ?: return
            svc.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, svc.notification())
        }
    }
}
