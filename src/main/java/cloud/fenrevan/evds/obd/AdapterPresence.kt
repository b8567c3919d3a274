package cloud.fenrevan.evds.obd

import android.app.Activity
import android.bluetooth.le.ScanFilter
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.IntentSender
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Lets the system wake the app when the remembered Bluetooth adapter comes
 * into range, through companion device presence observation. The service
 * that gets woken hands off to the connector.
 */
object AdapterPresence {

    private const val TAG = "FenrevanPresence"

    data class Status(
        val supported: Boolean,
        val reason: String?,
        val adapter: String?,
        val enabled: Boolean,
    )

    private fun cdm(ctx: Context): CompanionDeviceManager? =
        ctx.getSystemService(CompanionDeviceManager::class.java)

    private fun bleTarget(ctx: Context): LinkMemory.Target.Ble? =
        LinkMemory.target(ctx) as? LinkMemory.Target.Ble

    private fun associatedAddresses(ctx: Context): List<String> {
        val m = cdm(ctx) ?: return emptyList()
        return if (Build.VERSION.SDK_INT >= 33) {
            // Uppercased so the match in status() works whatever case the platform or the stored
            // target uses; associations without a MAC address are skipped.
            m.myAssociations.mapNotNull { it.deviceMacAddress?.toString()?.uppercase() }
        } else {
            @Suppress("DEPRECATION")
            m.associations.map { it.uppercase() }
        }
    }

    fun status(ctx: Context): Status {
        // Presence observation needs API 31, so older phones report unsupported instead of
        // offering a switch that cannot work.
        if (Build.VERSION.SDK_INT < 31) {
            return Status(false, "Needs Android 12 or newer.", null, false)
        }
        if (cdm(ctx) == null) {
            return Status(false, "This phone does not offer companion devices.", null, false)
        }
        val t = bleTarget(ctx)
            ?: return Status(
                false,
                "Connect a Bluetooth adapter once first. Wi-Fi adapters cannot wake the app.",
                null,
                false,
            )
        val mac = t.address.uppercase()
        // Enabled only when an existing association matches the remembered adapter; an association
        // for another device does not count.
        val on = associatedAddresses(ctx).any { it == mac }
        return Status(true, null, t.name ?: t.address, on)
    }

    /**
     * Shows the system's consent sheet for the remembered adapter.
     * onResult says whether it worked.
     */
    fun enable(activity: Activity, onResult: (Boolean, String?) -> Unit) {
        val t = bleTarget(activity) ?: return onResult(
            false, "No Bluetooth adapter has connected yet.",
        )
        val manager = cdm(activity) ?: return onResult(
            false, "This phone does not offer companion devices.",
        )

        val device = BluetoothLeDeviceFilter.Builder()
            .setScanFilter(
                ScanFilter.Builder()
                    .setDeviceAddress(t.address.uppercase())
                    .build()
            )
            .build()

        val request = AssociationRequest.Builder()
            .addDeviceFilter(device)
            .setSingleDevice(true)
            .build()

        // Drop the link while the sheet is up; it is resumed when pairing
        // completes or fails, or by refresh when the app comes back.
        if (ObdLink.state != ObdLink.State.IDLE) Connector.disconnect()
        // Set before the request so refresh() can resume the dropped link even when no callback
        // resumes it.
        pairingAt = System.currentTimeMillis()

        if (Build.VERSION.SDK_INT >= 33) {
            manager.associate(
                request,
                { r -> Handler(Looper.getMainLooper()).post(r) },
                object : CompanionDeviceManager.Callback() {
                    override fun onAssociationPending(intentSender: IntentSender) {
                        launch(activity, onResult, intentSender)
                    }

                    override fun onAssociationCreated(associationInfo: AssociationInfo) {
                        // Start observing at once, because a new association is not observed until
                        // asked.
                        observe(activity)
                        Connector.resumeLast(activity, "paired for start with the car")
                        onResult(true, null)
                    }

                    override fun onFailure(error: CharSequence?) {
                        Connector.resumeLast(activity, "pairing did not complete")
                        onResult(false, error?.toString())
                    }
                },
            )
        } else {
            @Suppress("DEPRECATION")
            manager.associate(
                request,
                object : CompanionDeviceManager.Callback() {
                    @Deprecated("Android 12")
                    override fun onDeviceFound(chooserLauncher: IntentSender) {
                        // Reported as success once the chooser opens, not when the user confirms;
                        // the link comes back through refresh() when the app returns.
                        if (launch(activity, onResult, chooserLauncher)) onResult(true, null)
                    }

                    override fun onFailure(error: CharSequence?) {
                        Connector.resumeLast(activity, "pairing did not complete")
                        onResult(false, error?.toString())
                    }
                },
                Handler(Looper.getMainLooper()),
            )
        }
    }

    private fun launch(activity: Activity, onResult: (Boolean, String?) -> Unit, sender: IntentSender): Boolean {
        try {
            // A sender that can no longer be started is reported as a failure rather than thrown
            // to the caller, and the link dropped for the sheet is resumed.
            activity.startIntentSenderForResult(sender, 7431, null, 0, 0, 0)
            return true
        } catch (e: Exception) {
            Connector.resumeLast(activity, "pairing did not complete")
            onResult(false, e.message)
            return false
        }
    }

    /**
     * When the consent sheet was last opened. refresh resumes the link if the
     * app comes back within two minutes of that.
     */
    @Volatile
    private var pairingAt: Long = 0

    fun observe(ctx: Context) {
        if (Build.VERSION.SDK_INT < 31) return
        val m = cdm(ctx) ?: return
        for (addr in associatedAddresses(ctx)) {
            // Each address is tried on its own so one failure does not stop the rest from being
            // observed.
            try {
                m.startObservingDevicePresence(addr)
            } catch (e: Exception) {
                Log.w(TAG, "could not observe $addr: ${e.message}")
            }
        }
    }

    /**
     * Re-asserts the observation and, within two minutes of opening the
     * consent sheet, resumes the last link.
     */
    fun refresh(ctx: Context): Status {
        val s = status(ctx)
        if (s.enabled) observe(ctx)
        // 120_000 ms is two minutes. With pairingAt at 0 the difference is huge, so nothing
        // resumes; clearing it makes the resume happen once per opened sheet, also when the sheet
        // was cancelled and no association exists.
        if (System.currentTimeMillis() - pairingAt < 120_000) {
            pairingAt = 0
            Connector.resumeLast(ctx, "back from pairing")
        }
        return s
    }

    fun disable(ctx: Context) {
        val m = cdm(ctx) ?: return
        for (addr in associatedAddresses(ctx)) {
            // Failures are ignored so every association still gets removed below.
            runCatching {
                if (Build.VERSION.SDK_INT >= 31) m.stopObservingDevicePresence(addr)
            }
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // After this, status() reports enabled as false.
            for (a in m.myAssociations) runCatching { m.disassociate(a.id) }
        } else {
            @Suppress("DEPRECATION")
            for (mac in m.associations) runCatching { m.disassociate(mac) }
        }
    }
}
