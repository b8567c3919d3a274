// Stand-in (a device): a Bluetooth LE ELM327 adapter, the Elm327 stand-in behind Robolectric's
// BluetoothGatt shadows. Its service has a write characteristic and a notify characteristic with
// the 0x2902 descriptor; each command written is answered through notifications of at most 20
// bytes. Without the write characteristic it is an adapter that cannot serve as an ELM327.
package cloud.fenrevan.evds.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class BleElm327(val elm: Elm327 = Elm327(), withWrite: Boolean = true) {
    private val notify = BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ).apply {
        addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(notify)
        if (withWrite) addCharacteristic(BluetoothGattCharacteristic(uuid("fff2"),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
    }

    /** Puts the adapter in range at [address]: Bluetooth on, and a GATT connection to it reaching this adapter. */
    fun install(ctx: Context, address: String) {
        val adapter = ctx.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { gatt -> connect(gatt, address) }
    }

    private fun connect(gatt: BluetoothGatt, address: String) {
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        val app = shadow.gattCallback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, c, status)
                val reply = elm.receive(String(shadow.latestWrittenBytes, Charsets.ISO_8859_1))
                for (chunk in reply.toByteArray(Charsets.ISO_8859_1).toList().chunked(20))
                    app.onCharacteristicChanged(g, notify, chunk.toByteArray())
            }
        })
        shadow.notifyConnection(address)
    }

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
}
