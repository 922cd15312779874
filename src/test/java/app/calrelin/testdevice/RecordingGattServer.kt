/*
 * Stands in for Robolectric's GATT server shadow in LampTest and records what the app says to
 * controllers. When the app adds a service, the shadow marks itself last, and LampTest takes that
 * as the app's server. sendResponse appends each status and value, then delegates.
 * notifyCharacteristicChanged records and reports success without sending anything.
 */
package app.calrelin.testdevice

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothStatusCodes
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGattServer

/**
 * Test-scope shadow of the GATT server: Robolectric's own keeps response values only and no
 * notifications, and gives no way to the server that openGattServer made. This one keeps the
 * status of each response, each notification, and the last server that got a service.
 */
@Implements(BluetoothGattServer::class)
class RecordingGattServer : ShadowBluetoothGattServer() {
    /**
     * Filled in by Robolectric with the real server; tests reach its services and callback through
     * it.
     */
    @RealObject lateinit var server: BluetoothGattServer

    /** (status, value) of each response. */
    val sent = mutableListOf<Pair<Int, ByteArray?>>()

    /** (device address, characteristic, value) of each notification. */
    val notified = mutableListOf<Triple<String, java.util.UUID, ByteArray>>()

    @Implementation
    override fun addService(service: BluetoothGattService): Boolean {
        // Set before delegating, so the last server to add a service wins, even within one test.
        last = this
        return super.addService(service)
    }

    @Implementation
    override fun sendResponse(device: BluetoothDevice, requestId: Int, status: Int, offset: Int, value: ByteArray?): Boolean {
        // Keeps the array passed in, not a copy, including null values.
        sent += status to value
        return super.sendResponse(device, requestId, status, offset, value)
    }

    @Implementation
    protected fun notifyCharacteristicChanged(
        device: BluetoothDevice, ch: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray,
    ): Int {
        // Stores the passed value, not the characteristic's stored one, and every call succeeds.
        notified += Triple(device.address, ch.uuid, value)
        return BluetoothStatusCodes.SUCCESS
    }

    companion object {
        /**
         * Static, so it survives between servers; open reads it right after the tap that adds a
         * service.
         */
        lateinit var last: RecordingGattServer
    }
}
