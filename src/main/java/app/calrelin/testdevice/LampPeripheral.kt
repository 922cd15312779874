/*
 * Runs the phone as a BLE peripheral that stands in for a lamp, with a GATT server, advertising,
 * and the camera torch acting as the light. start() opens the server and registers one service
 * with four characteristics. The asynchronous onServiceAdded callback then calls startAdvertising,
 * which may first rename the adapter and wait 600 ms before calling startAdvertisingNow. Connected
 * devices and their notification subscriptions are kept in two concurrent collections that
 * notifyAll reads. The state flows expose light, presses, message, clients and advertising to the
 * UI, and stop() undoes everything, including the adapter name.
 */
package app.calrelin.testdevice

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * BLE periféria – lampa:
 *  - GATT server so 4 charakteristikami (svetlo R/W/N, tlačidlo R/N, info R, správa W)
 *  - advertising s UUID služby + manufacturer data 0xFFFF
 *  - zápis svetla zapne/vypne baterku zariadenia
 */
class LampPeripheral(private val context: Context, val spec: LampSpec) {

    /**
     * Source of the GATT server, the adapter whose name is changed and restored, and the LE
     * advertiser.
     */
    private val manager = context.getSystemService(BluetoothManager::class.java)
    /**
     * Used only by setLight to switch the torch.
     */
    private val camera = context.getSystemService(CameraManager::class.java)
    /**
     * Null means stopped: start uses it to refuse a second open, and notifyAll and
     * startAdvertisingNow return early when it is null.
     */
    private var server: BluetoothGattServer? = null

    /**
     * Assigned in start; their uuids form part of the subscription keys checked by notifyAll.
     */
    private lateinit var light: BluetoothGattCharacteristic
    private lateinit var button: BluetoothGattCharacteristic

    private val _on = MutableStateFlow(false); val on: StateFlow<Boolean> = _on
    private val _presses = MutableStateFlow(0); val presses: StateFlow<Int> = _presses
    private val _message = MutableStateFlow(""); val message: StateFlow<String> = _message
    /**
     * Replaced with a fresh snapshot of connected's keys after every connection change.
     */
    private val _clients = MutableStateFlow<Set<String>>(emptySet()); val clients: StateFlow<Set<String>> = _clients
    private val _advertising = MutableStateFlow(false); val advertising: StateFlow<Boolean> = _advertising

    /**
     * Keyed by device address, so a reconnect of the same address overwrites the earlier entry.
     */
    private val connected = ConcurrentHashMap<String, BluetoothDevice>()
    /**
     * Entries have the form "address|characteristicUuid"; all of a device's entries are dropped
     * when it disconnects.
     */
    private val subscribed = ConcurrentHashMap.newKeySet<String>() // device|charUuid
    /**
     * The name stop() restores; set at most once per run by startAdvertising and cleared by stop.
     */
    private var originalName: String? = null

    /**
     * If openGattServer returns null, server stays null and start can be called again.
     */
    fun start() {
        if (server != null) return
        val gattServer = manager.openGattServer(context, callback)
        if (gattServer == null) {
            TestLog.i("openGattServer zlyhalo")
            return
        }
        server = gattServer

        val service = BluetoothGattService(spec.service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        light = BluetoothGattCharacteristic(
            spec.light,
            BluetoothGattCharacteristic.PROPERTY_READ
                    or BluetoothGattCharacteristic.PROPERTY_WRITE
                    or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
                    or BluetoothGattCharacteristic.PERMISSION_WRITE
        ).apply { addDescriptor(cccd()) }
        button = BluetoothGattCharacteristic(
            spec.button,
            BluetoothGattCharacteristic.PROPERTY_READ
                    or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        ).apply { addDescriptor(cccd()) }
        val info = BluetoothGattCharacteristic(
            spec.info,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        val msg = BluetoothGattCharacteristic(
            spec.message,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        // Characteristics must be in the service before addService, which publishes the service as
        // it is at that moment.
        listOf(light, button, info, msg).forEach { service.addCharacteristic(it) }
        gattServer.addService(service) // advertising sa spustí až v onServiceAdded
    }

    fun stop() {
        // Each teardown step is wrapped in runCatching so that one failure does not skip the
        // remaining steps.
        runCatching { manager.adapter.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback) }
        // bez originalName sa vráti uložené meno, ak telefón ešte nesie meno niektorej lampy
        val saved = context.getSharedPreferences("lamp", MODE_PRIVATE).getString("original_bt_name", null)
        // With no in-memory name (e.g. a fresh process after a rename), the saved name "Pixel" is
        // restored only while the adapter still carries some lamp's label; otherwise the current
        // name is left alone.
        val nameToRestore = originalName ?: saved?.takeIf { _ -> Lamp.ALL.any { it.label == manager.adapter.name } }
        if (nameToRestore != null) {
            runCatching { manager.adapter.setName(nameToRestore) }
            TestLog.i("meno telefónu vrátené na „$nameToRestore“")
        }
        // Cleared so the next start captures the name again, also one the user set meanwhile.
        originalName = null
        context.getSharedPreferences("lamp", MODE_PRIVATE).edit().remove("original_bt_name").apply()
        // Connections are cancelled while the server is still open, then it is closed.
        connected.values.forEach { runCatching { server?.cancelConnection(it) } }
        runCatching { server?.close() }
        server = null
        connected.clear(); subscribed.clear()
        _clients.value = emptySet(); _advertising.value = false
        // server is already null here, so setLight only updates state and the torch, without
        // logging or notifying.
        setLight(false, fromRemote = false)
        TestLog.i("lampa vypnutá")
    }

    /** Lokálne prepnutie svetla z UI obrazovky lampy. */
    fun toggleLocally() = setLight(!_on.value, false)

    /** Stlačenie tlačidla – zvýši počítadlo a pošle GATT notifikáciu odberateľom. */
    fun pressButton() {
        // The counter is updated before notifying, so notifications and later reads report the
        // same count.
        _presses.value += 1
        notifyAll(button, Lamp.intToBytes(_presses.value))
        TestLog.i("tlačidlo stlačené (${_presses.value}×)")
    }

    /**
     * Switches the torch on the first camera that reports a flash; runCatching ignores missing
     * flash or camera errors, and the on state still changes. Remote writes are not sent back as
     * notifications, so other subscribers are not told about them either.
     */
    private fun setLight(value: Boolean, fromRemote: Boolean) {
        _on.value = value
        runCatching {
            camera.cameraIdList.firstOrNull {
                camera.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }?.let { camera.setTorchMode(it, value) }
        }
        if (server == null) return
        TestLog.i("svetlo ${if (value) "ZAPNUTÉ" else "VYPNUTÉ"}${if (fromRemote) " (z ovládača)" else ""}")
        if (!fromRemote) notifyAll(light, byteArrayOf(if (value) 1 else 0))
    }

    /**
     * A new descriptor is created for each characteristic, because the descriptor callbacks read
     * d.characteristic to build the subscription key.
     */
    private fun cccd() = BluetoothGattDescriptor(
        Lamp.CCCD,
        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
    )

    @SuppressLint("MissingPermission")
    private fun notifyAll(ch: BluetoothGattCharacteristic, value: ByteArray) {
        val s = server ?: return
        connected.forEach { (addr, dev) ->
            if (subscribed.contains("$addr|${ch.uuid}")) {
                @Suppress("DEPRECATION")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    s.notifyCharacteristicChanged(dev, ch, false, value)
                } else {
                    ch.value = value
                    s.notifyCharacteristicChanged(dev, ch, false)
                }
            }
        }
    }

    private val callback = object : BluetoothGattServerCallback() {
        @SuppressLint("MissingPermission")
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            TestLog.i("GATT služba pridaná (status $status)")
            if (status == BluetoothGatt.GATT_SUCCESS) startAdvertising()
        }

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected[device.address] = device
                TestLog.i("ovládač pripojený: ${device.address}")
            } else {
                connected.remove(device.address)
                // A reconnecting device must write the CCCD again before it receives
                // notifications.
                subscribed.removeIf { it.startsWith("${device.address}|") }
                TestLog.i("ovládač odpojený: ${device.address}")
            }
            _clients.value = connected.keys.toSet()
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice, requestId: Int, offset: Int, ch: BluetoothGattCharacteristic,
        ) {
            // Read values are built from current state at request time, not from the
            // characteristic's stored value.
            val value: ByteArray? = when (ch.uuid) {
                spec.light -> byteArrayOf(if (_on.value) 1 else 0)
                spec.button -> Lamp.intToBytes(_presses.value)
                spec.info -> spec.infoText.toByteArray()
                else -> null
            }
            // An offset equal to the length returns an empty array. For example, with 30 bytes of
            // info, offset 22 returns the last 8 bytes and offset 31 returns GATT_INVALID_OFFSET.
            if (value == null || offset > value.size) {
                server?.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null)
            } else {
                // Long reads arrive as several requests with growing offsets, so logging at offset
                // 0 logs each read once.
                if (offset == 0) TestLog.i("čítanie ${name(ch)} od ${device.address}")
                server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value.copyOfRange(offset, value.size))
            }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, ch: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            var status = BluetoothGatt.GATT_SUCCESS
            when (ch.uuid) {
                // Only a first byte of exactly 1 means on. An empty write, 0 or 2 all turn the
                // light off.
                spec.light -> setLight(value.firstOrNull() == 1.toByte(), fromRemote = true)
                spec.message -> {
                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    _message.value = String(value)
                    TestLog.i("správa: „${_message.value}“")
                }
                else -> status = BluetoothGatt.GATT_WRITE_NOT_PERMITTED
            }
            // The response carries no value. The message characteristic is write-without-response,
            // so clients normally ask for none there.
            if (responseNeeded) server?.sendResponse(device, requestId, status, 0, null)
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, d: BluetoothGattDescriptor) {
            // Answers from the per-device subscription set rather than from a stored descriptor
            // value, so each client sees its own state.
            val on = subscribed.contains("${device.address}|${d.characteristic.uuid}")
            server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
                if (on) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
        }

        @SuppressLint("MissingPermission")
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, d: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            val key = "${device.address}|${d.characteristic.uuid}"
            // Any value other than the exact disable value subscribes, including an indication
            // request, which still gets notifications.
            val enable = !value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
            if (enable) subscribed.add(key) else subscribed.remove(key)
            TestLog.i("notifikácie ${name(d.characteristic)} ${if (enable) "zapnuté" else "vypnuté"}")
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        }
    }

    @SuppressLint("MissingPermission")
    private fun startAdvertising() {
        val adapter = manager.adapter
        // zapamätaj si pôvodné meno telefónu, aby ho stop() mohol vrátiť
        val prefs = context.getSharedPreferences("lamp", MODE_PRIVATE)
        // Saved only when nothing is stored yet and the adapter is not already named after a lamp,
        // so a lamp label is never saved as the original.
        if (prefs.getString("original_bt_name", null) == null) {
            if (Lamp.ALL.none { it.label == adapter.name }) {
                prefs.edit().putString("original_bt_name", adapter.name).apply()
            }
        }
        // Pri zhode mena adaptéra s názvom lampy sa premenovanie preskočí.
        if (adapter.name != spec.label) {
            // Prefers the stored name. For example, after a crash left the adapter named after a
            // lamp, the saved "Pixel" wins over the current lamp name.
            if (originalName == null) {
                originalName = prefs.getString("original_bt_name", adapter.name)
            }
            // A thrown exception counts the same as a false result: advertising still proceeds,
            // but the name is not included.
            val renamed = runCatching { adapter.setName(spec.label) }.getOrDefault(false)
            TestLog.i(if (renamed) "meno telefónu dočasne zmenené na „${spec.label}“" else "premenovanie zlyhalo, lampa bude bez mena")
            // advertising sa spustí až 600 ms po premenovaní
            Handler(Looper.getMainLooper()).postDelayed({ startAdvertisingNow() }, 600)
        } else {
            // The adapter already has the lamp's name, so no rename or delay is needed.
            startAdvertisingNow()
        }
    }

    @SuppressLint("MissingPermission")
    private fun startAdvertisingNow() {
        if (server == null) return   // lampa medzitým zastavená
        // Null when the adapter offers no LE advertiser; the lamp then keeps running as a GATT
        // server without advertising.
        val advertiser = manager.adapter.bluetoothLeAdvertiser ?: run {
            TestLog.i("telefón nepodporuje BLE advertising")
            return
        }
        // Connectable, so scanners can open a connection to the GATT server.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .build()
        // hlavný paket: len UUID služby
        val data = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(spec.service))
            .build()
        // scan response: meno adaptéra (len ak sa zhoduje s názvom lampy) + manufacturer data 0xFFFF
        val response = AdvertiseData.Builder()
            .setIncludeDeviceName(manager.adapter.name == spec.label)
            .addManufacturerData(0xFFFF, Lamp.MANUFACTURER_DATA)
            .build()
        // The outcome arrives in advertiseCallback. stop() passes the same object to
        // stopAdvertising, which is how it stops this advertisement.
        advertiser.startAdvertising(settings, data, response, advertiseCallback)
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            _advertising.value = true
            TestLog.i("lampa vysiela (UUID služby + manufacturer data 0xFFFF)")
        }
        override fun onStartFailure(errorCode: Int) {
            // The raw error code is logged without mapping it to a reason.
            _advertising.value = false
            TestLog.i("advertising zlyhal: $errorCode")
        }
    }

    /**
     * Readable labels for log lines; unknown characteristics fall back to their UUID string.
     */
    private fun name(ch: BluetoothGattCharacteristic) = when (ch.uuid) {
        spec.light -> "SVETLO"
        spec.button -> "TLAČIDLO"
        spec.info -> "INFO"
        spec.message -> "SPRÁVA"
        else -> ch.uuid.toString()
    }
}
