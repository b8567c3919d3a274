/*
 * Opens a Bluetooth LE GATT connection to an adapter and serves it as an ObdLink.Transport that
 * sends text and passes replies on to ObdLink.onIncoming. The companion open() starts connectGatt
 * with the inner callback and blocks on the ready latch. The callback then asks for a high
 * connection priority, discovers services, picks the first service holding both a notifiable and a
 * writable characteristic, and switches on notifications through its configuration descriptor. Any
 * setup error stores a message in failure and also releases the latch, so open() can tell success,
 * error and timeout apart.
 */
package cloud.fenrevan.evds.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * BLE link to an ELM327 adapter.
 *
 * Nothing is hard-coded: the service is found by what it can DO (one
 * characteristic you may write, one you may subscribe to).
 */
class BleTransport private constructor(
    private val address: String,
    private val name: String?,
) : ObdLink.Transport {

    override val kind = "ble"
    override val label: String get() = name ?: address

    /**
     * Set by open() right after connectGatt; close() clears it, after which write() throws.
     */
    @Volatile private var gatt: BluetoothGatt? = null
    /**
     * Chosen in onServicesDiscovered; stays null if no service qualifies.
     */
    @Volatile private var writeChar: BluetoothGattCharacteristic? = null
    /**
     * Set only by close(), so a drop after a deliberate close is not reported as a lost link.
     */
    @Volatile private var closed = false
    @Volatile private var failure: String? = null

    /**
     * Released once, by a descriptor write, a missing descriptor or fail(); while its count is
     * still 1 the connection counts as not yet set up.
     */
    private var ready = CountDownLatch(1)
    /**
     * Replaced before each chunk in write() and released by onCharacteristicWrite.
     */
    private var written = CountDownLatch(1)

    private val callback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Ask for the fast connection interval before discovery.
                    g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    // If discovery cannot start, fail at once rather than waiting out the timeout.
                    if (!g.discoverServices()) fail("could not read the adapter's services")
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // A drop before setup finishes is a failed open; after that, only a drop
                    // nobody asked for goes to ObdLink.
                    if (ready.count > 0) fail("the adapter did not accept the connection (status $status)")
                    else if (!closed) ObdLink.onTransportLost("the Bluetooth link dropped")
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Find by capability, not by UUID: the first characteristic that
            // can be written (with or without response) carries our commands,
            // the first that can notify carries the answers.
            for (svc in g.services) {
                val notify = svc.characteristics.firstOrNull {
                    it.properties and
                        (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                         BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                }
                val write = svc.characteristics.firstOrNull {
                    it.properties and
                        (BluetoothGattCharacteristic.PROPERTY_WRITE or
                         BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                }
                // Both characteristics must come from the same service; a service missing either
                // is skipped.
                if (notify == null || write == null) continue

                writeChar = write
                g.setCharacteristicNotification(notify, true)
                val cccd = notify.getDescriptor(CCCD)
                // With no descriptor, the local enable is all that can be done, so the link counts
                // as ready at once.
                if (cccd == null) {
                    ready.countDown()
                    return
                }
                // Notification wins when a characteristic supports both notification and
                // indication.
                val value = if (notify.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                // From API 33 the value is passed in the call; older versions set it on the
                // descriptor first.
                if (Build.VERSION.SDK_INT >= 33) {
                    g.writeDescriptor(cccd, value)
                } else {
                    @Suppress("DEPRECATION")
                    cccd.value = value
                    @Suppress("DEPRECATION")
                    g.writeDescriptor(cccd)
                }
                return
            }
            fail("this adapter has no readable and writable pair, so it cannot be used as an ELM327")
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Any completed descriptor write, whatever its status, ends setup and lets open()
            // return.
            ready.countDown()
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int,
        ) {
            written.countDown()
        }

        // Android picks this overload or the one below by API level, so both forward the reply.
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            c.value?.let { ObdLink.onIncoming(String(it, Charsets.ISO_8859_1)) }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray,
        ) {
            // ISO-8859-1 maps each byte to one character, so raw bytes pass through unchanged.
            ObdLink.onIncoming(String(value, Charsets.ISO_8859_1))
        }
    }

    /**
     * A second call only overwrites the message, since the latch is already at zero.
     */
    private fun fail(msg: String) {
        failure = msg
        ready.countDown()
    }

    override fun write(text: String) {
        val g = gatt ?: throw IllegalStateException("not connected")
        val ch = writeChar ?: throw IllegalStateException("not connected")
        val bytes = text.toByteArray(Charsets.ISO_8859_1)
        var off = 0
        while (off < bytes.size) {
            // A 45-byte command goes out as chunks of 20, 20 and 5 bytes.
            val chunk = bytes.copyOfRange(off, minOf(bytes.size, off + 20))
            val type = if (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            // A fresh latch per chunk keeps an earlier chunk's callback from releasing this wait.
            written = CountDownLatch(1)
            val ok = if (Build.VERSION.SDK_INT >= 33) {
                g.writeCharacteristic(ch, chunk, type) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                ch.writeType = type
                @Suppress("DEPRECATION")
                ch.value = chunk
                @Suppress("DEPRECATION")
                g.writeCharacteristic(ch)
            }
            if (!ok) throw IllegalStateException("the adapter refused the write")
            // Waits up to one second for onCharacteristicWrite before the next chunk.
            written.await(1, TimeUnit.SECONDS)
            off += 20
        }
    }

    override fun close() {
        // Set first so the coming disconnect callback is treated as requested.
        closed = true
        // Each step is caught separately so a failing disconnect still lets close run.
        try { gatt?.disconnect() } catch (_: Exception) {}
        try { gatt?.close() } catch (_: Exception) {}
        gatt = null
    }

    companion object {
        private val CCCD: UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun open(
            ctx: Context, address: String, name: String?,
            timeoutMs: Long, autoConnect: Boolean,
        ): BleTransport {
            val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = mgr.adapter ?: error("Bluetooth is not available")
            if (!adapter.isEnabled) error("Bluetooth is off")
            val dev = adapter.getRemoteDevice(address)
            val t = BleTransport(address, name)
            // The callback uses the BluetoothGatt it is handed, so it works even before this field
            // is assigned.
            t.gatt = dev.connectGatt(ctx, autoConnect, t.callback, BluetoothDevice.TRANSPORT_LE)
            val done = t.ready.await(timeoutMs, TimeUnit.MILLISECONDS)
            // A recorded failure wins; otherwise a timeout gives its own message, and null means
            // ready.
            val fail = t.failure ?: if (done) null else "the adapter didn't answer"
            if (fail != null) {
                // Releases the GATT so a failed open leaves no connection behind.
                t.close()
                throw IllegalStateException(fail)
            }
            return t
        }
    }
}
