/*
 * Carries out Bluetooth LE connect, disconnect, read, write, notification and scan requests one at
 * a time on a background looper, and posts each outcome to the callback handler. A request either
 * fails at once and is answered by reply on the spot, or is started on the platform and answered
 * later from gattCallback or scanCallback, so most methods answer only their failure path. The
 * gatts map ties an address to its connection from connect until the DISCONNECTED callback removes
 * it. Reads, writes and notifications find their characteristic through that map, which needs the
 * services to be discovered first.
 */
package de.galvodor.gesture

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import java.util.UUID

/**
 * Payload of message 7; response true asks for a write the peripheral acknowledges, false for one
 * without acknowledgement.
 */
internal class WriteRequest(val address: String, val characteristic: String, val value: ByteArray, val response: Boolean)

internal class ReadRequest(val address: String, val characteristic: String)

internal class NotificationRequest(val address: String, val characteristic: String)

/**
 * Does the Bluetooth LE work of [AndroidBleManager] on its background looper: the requests arrive
 * as messages (1 connect, 4 disconnect, 7 write, 10 read, 13 enable notifications, 17 scan,
 * 18 stop scan), and every result goes to the callback handler as an Intent with the codes
 * 101 to 109 that [AndroidBleManager.CallbackHandler] reads.
 */
@SuppressLint("MissingPermission")
internal class BackgroundBleManager(looper: Looper, private val context: Context, private val callbackHandler: Handler?) : Handler(looper) {

    /**
     * Holds a connection from connectGatt until its DISCONNECTED callback, so it also holds links
     * that are still connecting. The lock is needed because the GATT callbacks, which remove
     * entries, do not run on this looper.
     */
    private val gatts: MutableMap<String, BluetoothGatt> = HashMap()

    /**
     * Volatile because other threads read it; only startScan and stopScan change it, and both run
     * on this looper.
     */
    @Volatile
    var scanning = false
        private set

    fun connectionNumber(): Int = synchronized(gatts) { gatts.size }

    private val adapter
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Uses an Intent only as a container for extras, sent as msg.obj under the given code; scan
     * start and stop pass no address. Without a callback handler the answer is dropped.
     */
    private fun reply(what: Int, address: String?, fill: Intent.() -> Unit = {}) {
        val data = Intent()
        if (address != null) data.putExtra("Address", address)
        data.fill()
        callbackHandler?.sendMessage(callbackHandler.obtainMessage(what, data))
    }

    private fun gatt(address: String) = synchronized(gatts) { gatts[address] }

    /**
     * Returns the first discovered service's match for the UUID. The result is null when there is
     * no connection or before discovery, and callers answer that as a failure.
     */
    private fun characteristic(address: String, uuid: String): BluetoothGattCharacteristic? {
        val id = UUID.fromString(uuid)
        return gatt(address)?.services?.firstNotNullOfOrNull { it.getCharacteristic(id) }
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            1 -> connect(msg.obj as String)
            4 -> disconnect(msg.obj as String)
            7 -> write(msg.obj as WriteRequest)
            10 -> read(msg.obj as ReadRequest)
            13 -> enableNotifications(msg.obj as NotificationRequest)
            17 -> startScan(msg.obj as Short)
            18 -> stopScan()
        }
    }

    /**
     * A successful connect is answered later by onServicesDiscovered, or as failed by the
     * DISCONNECTED branch.
     */
    private fun connect(address: String) {
        val device: BluetoothDevice = try {
            adapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            Log.w("GalvodorBleManager", "invalid address $address")
            reply(101, address) { putExtra("Result", false) }
            return
        }
        val gatt = device.connectGatt(context, false, gattCallback)
        if (gatt == null) {
            reply(101, address) { putExtra("Result", false) }
        } else {
            synchronized(gatts) { gatts[address] = gatt }
        }
    }

    /**
     * An unknown address is answered as disconnected at once; otherwise the answer waits for the
     * DISCONNECTED callback.
     */
    private fun disconnect(address: String) {
        val gatt = gatt(address)
        if (gatt == null) {
            reply(102, address) { putExtra("Result", true) }
        } else {
            gatt.disconnect()
        }
    }

    private fun write(request: WriteRequest) {
        val gatt = gatt(request.address)
        val characteristic = characteristic(request.address, request.characteristic)
        val type = if (request.response) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        // From API 33 the call takes the value and type and returns a status. Earlier, both are
        // set on the characteristic object and a Boolean tells whether the write started, which is
        // false, for example, while another GATT operation is pending. A started write is answered
        // by onCharacteristicWrite.
        val started = gatt != null && characteristic != null && if (Build.VERSION.SDK_INT >= 33) {
            gatt.writeCharacteristic(characteristic, request.value, type) == BluetoothGatt.GATT_SUCCESS
        } else {
            characteristic.writeType = type
            characteristic.value = request.value
            gatt.writeCharacteristic(characteristic)
        }
        if (!started) reply(103, request.address) { putExtra("Result", false) }
    }

    private fun read(request: ReadRequest) {
        val gatt = gatt(request.address)
        val characteristic = characteristic(request.address, request.characteristic)
        // An empty array is the failure answer, so reading an empty value looks the same as a
        // failure.
        if (gatt == null || characteristic == null || !gatt.readCharacteristic(characteristic)) {
            reply(104, request.address) { putExtra("Value", byteArrayOf()) }
        }
    }

    private fun enableNotifications(request: NotificationRequest) {
        val gatt = gatt(request.address)
        val characteristic = characteristic(request.address, request.characteristic)
        // This only enables delivery on this side; the peripheral sends notifications once the
        // configuration descriptor below is written.
        if (gatt == null || characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            reply(105, request.address) { putExtra("Result", false) }
            return
        }
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIG)
        val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        val started = descriptor != null && if (Build.VERSION.SDK_INT >= 33) {
            gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            descriptor.value = value
            gatt.writeDescriptor(descriptor)
        }
        // A missing descriptor counts as success, because the local enable has already worked. A
        // write that did not start counts as failure, and a started one is answered by
        // onDescriptorWrite.
        if (!started) reply(105, request.address) { putExtra("Result", descriptor == null) }
    }

    private fun startScan(durationMs: Short) {
        val scanner = adapter?.bluetoothLeScanner
        // Without a scanner, as with Bluetooth off, or while a scan is running, a stopped answer
        // comes without a started one.
        if (scanner == null || scanning) {
            reply(108, null)
            return
        }
        scanning = true
        reply(107, null)
        scanner.startScan(scanCallback)
        // A positive duration, say 500, posts message 18 to stop the scan 500 ms later; with zero
        // or less it scans until stopScan.
        if (durationMs > 0) {
            sendMessageDelayed(obtainMessage(18), durationMs.toLong())
        }
    }

    private fun stopScan() {
        // Dropping a pending timed stop keeps an old timer from cutting short a later scan that
        // follows a manual stop.
        removeMessages(18)
        if (!scanning) return
        scanning = false
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        reply(108, null)
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Sent for every advertisement received, so one address can be reported many times.
            reply(109, result.device.address) { putExtra("RSSI", result.rssi.toShort()) }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val address = gatt.device.address
            // Services are discovered before a connect counts as done; a CONNECTED state with an
            // error status gets no answer here.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) reply(101, address) { putExtra("Result", false) }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close()
                synchronized(gatts) { gatts.remove(address) }
                // Whichever request waits for this address, a connect fails and a disconnect is done.
                reply(101, address) { putExtra("Result", false) }
                reply(102, address) { putExtra("Result", true) }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            reply(101, gatt.device.address) { putExtra("Result", status == BluetoothGatt.GATT_SUCCESS) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            reply(103, gatt.device.address) { putExtra("Result", status == BluetoothGatt.GATT_SUCCESS) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            val result = if (status == BluetoothGatt.GATT_SUCCESS) value else byteArrayOf()
            reply(104, gatt.device.address) { putExtra("Value", result) }
        }

        // Older platforms call only this overload. It forwards the stored value, or an empty
        // array, so both paths answer the same way.
        @Deprecated("Before Android 13")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            onCharacteristicRead(gatt, characteristic, characteristic.value ?: byteArrayOf(), status)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            reply(105, gatt.device.address) { putExtra("Result", status == BluetoothGatt.GATT_SUCCESS) }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            reply(106, gatt.device.address) {
                putExtra("UUID", characteristic.uuid.toString())
                putExtra("Value", value)
            }
        }

        @Deprecated("Before Android 13")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.value ?: byteArrayOf())
        }
    }

    companion object {
        /**
         * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
         * switches notifications on at the peripheral.
         */
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
