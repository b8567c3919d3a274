package cloud.fenrevan.evds.obd

import android.companion.AssociationInfo
import android.companion.CompanionDeviceService
import android.companion.DevicePresenceEvent
import android.util.Log

/**
 * Woken by the system when the observed adapter comes into range; hands off
 * to the connector.
 */
class AdapterPresenceService : CompanionDeviceService() {

    private fun appeared(why: String) {
        Log.i("FenrevanPresence", "adapter in range ($why)")
        // Every callback path ends here, so each platform version resumes the same way.
        Connector.resumeLast(this, "adapter in range")
    }

    // 13 and up hands over an AssociationInfo, 12 a bare MAC string. Either is
    // enough to know the adapter is around.
    @Deprecated("Android 12")
    override fun onDeviceAppeared(address: String) = appeared("12")

    @Deprecated("Android 13")
    override fun onDeviceAppeared(associationInfo: AssociationInfo) = appeared("13")

    override fun onDevicePresenceEvent(event: DevicePresenceEvent) {
        @Suppress("DEPRECATION")
        when (event.event) {
            // Only appearance and connection wake the link; disappearance and other events are
            // ignored.
            DevicePresenceEvent.EVENT_BLE_APPEARED,
            DevicePresenceEvent.EVENT_BT_CONNECTED -> appeared("16")
            else -> Unit
        }
    }
}
