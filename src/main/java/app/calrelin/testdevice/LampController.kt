/*
 * Discovers BLE lamps of every known profile, connects to one at a time, and exposes scan results,
 * connection and lamp state as StateFlows. scan() fills the found map from a service-filtered
 * scan, which a 10 s timer stops. connect() opens GATT in a coroutine and waits for the connection
 * and then service discovery through CompletableDeferred waiters that the GATT callback completes;
 * it then reads state and subscribes to notifications. Reads, writes and descriptor writes share
 * one pending waiter, so opLock serializes them: each sets pending, starts the operation and
 * awaits the callback with a timeout. disconnect() and a dropped link complete waiters with -1 so
 * callers stop waiting at once.
 */
package app.calrelin.testdevice

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * BLE client for the lamp test profiles. The `Lamp` object holds only UUIDs;
 * the GATT client, connection lifecycle, every read/write/subscription and
 * their pass/fail logging are here.
 */
class LampController(private val context: Context) {

    private val manager = context.getSystemService(BluetoothManager::class.java)
    /**
     * SupervisorJob keeps one failed operation from cancelling the scope and every other launched
     * job; Default keeps the waits off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Keyed by device address, so repeated advertisements from one lamp replace its entry (with
     * the newer RSSI) instead of adding duplicates.
     */
    private val _found = MutableStateFlow<Map<String, Found>>(emptyMap())
    val found: StateFlow<Map<String, Found>> = _found

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning
    /**
     * Handle to the auto-stop coroutine of the latest scan, kept so a new scan can cancel it.
     */
    private var scanTimer: Job? = null

    /** Profile of the current session, set by [connect]. */
    @Volatile var spec: LampSpec = Lamp.A
        private set

    private val _connectedTo = MutableStateFlow<String?>(null)
    val connectedTo: StateFlow<String?> = _connectedTo

    /**
     * null means unknown, before the first read or notification and after disconnect; true or
     * false once the lamp has reported.
     */
    private val _on = MutableStateFlow<Boolean?>(null)
    val on: StateFlow<Boolean?> = _on

    /**
     * Press count as decoded by Lamp.bytesToInt; null while unknown.
     */
    private val _presses = MutableStateFlow<Int?>(null)
    val presses: StateFlow<Int?> = _presses

    /** Device info read from the `info` characteristic (UTF-8 text). Empty until read. */
    private val _info = MutableStateFlow("")
    val info: StateFlow<String> = _info

    /**
     * Milliseconds from calling setLight until its write with response completed, including any
     * wait for opLock; set only on success.
     */
    private val _lastLatencyMs = MutableStateFlow<Long?>(null)
    val lastLatencyMs: StateFlow<Long?> = _lastLatencyMs

    /**
     * One scan hit, tagged with the profile whose service UUID the lamp advertised.
     */
    data class Found(
        val address: String,
        val rssi: Int,
        val device: BluetoothDevice,
        val spec: LampSpec,
    )

    // --- scan ---

    @SuppressLint("MissingPermission")
    fun scan() {
        /**
         * A missing adapter or scanner logs the message and returns without scanning or touching
         * the flags.
         */
        val scanner = manager.adapter?.bluetoothLeScanner ?: run {
            TestLog.i("Bluetooth je vypnutý")
            return
        }
        /**
         * A call while scanning is ignored and keeps the current list; otherwise the list is
         * cleared so it shows only lamps seen in this scan.
         */
        if (_scanning.value) return
        _found.value = emptyMap()
        // Lamps of all profiles are discovered in one scan; the filter passes
        // exactly the ones it knows about.
        val filters = Lamp.ALL.map {
            ScanFilter.Builder().setServiceUuid(ParcelUuid(it.service)).build()
        }
        scanner.startScan(
            filters,
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback
        )
        /**
         * Set after startScan; a later start error arrives through onScanFailed, which clears it.
         */
        _scanning.value = true
        TestLog.i("hľadám lampy…")
        // Stops the scan after 10 s. If it was already stopped, stopScan() returns without doing
        // anything. An earlier scan's timer is cancelled, so it does not cut this scan short.
        scanTimer?.cancel()
        scanTimer = scope.launch {
            delay(10_000)
            stopScan()
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        if (!_scanning.value) return
        // Any exception from stopping is swallowed so the flag is still cleared and a new scan can
        // start.
        runCatching { manager.adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        _scanning.value = false
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Advertisements with no recognised service UUID are dropped; if two are recognised,
            // the first in the advertised list picks the profile.
            val profile = result.scanRecord?.serviceUuids?.firstNotNullOfOrNull { Lamp.byService(it.uuid) }
                ?: return
            val address = result.device.address
            // update is atomic, so concurrent scan callbacks do not lose entries.
            _found.update {
                it + (address to Found(address, result.rssi, result.device, profile))
            }
        }

        override fun onScanFailed(errorCode: Int) {
            TestLog.i("sken zlyhal: $errorCode")
            // The timer keeps running; when it fires, stopScan sees the cleared flag and returns
            // early.
            _scanning.value = false
        }
    }

    // --- connect / disconnect ---

    private var gatt: BluetoothGatt? = null
    /**
     * The running connect sequence, cancelled by the next connect().
     */
    private var connectJob: Job? = null

    // Waiters of pending GATT operations, completed from the GATT callback threads.
    @Volatile private var connectWaiter: CompletableDeferred<Int>? = null
    @Volatile private var discoverWaiter: CompletableDeferred<Int>? = null
    /**
     * Shared by read, write and enableNotify; opLock guarantees at most one of them is waiting at
     * a time, so a callback completes the right caller.
     */
    @Volatile private var pending: CompletableDeferred<Pair<Int, ByteArray?>>? = null

    /**
     * Serializes GATT operations, since each one owns pending until its callback or timeout.
     */
    private val opLock = Mutex()

    @SuppressLint("MissingPermission")
    fun connect(found: Found) {
        // Scanning stops first, before a connection is opened.
        stopScan()
        // Closes any previous GATT so only one connection exists and its pending waiter is
        // released, and cancels an attempt still under way, so that its timeout does not
        // disconnect this one.
        disconnect()
        connectJob?.cancel()
        // Set before launching, so every read, write and subscription in this session resolves
        // UUIDs from this lamp's profile.
        spec = found.spec
        // Started undispatched: the GATT is opened and stored before connect() returns, so a
        // second connect() finds it and closes it.
        connectJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            TestLog.i("pripájam ${found.address}…")
            val t0 = System.currentTimeMillis()

            val cw = CompletableDeferred<Int>()
            // Stored before connectGatt so a callback that arrives immediately finds the waiter.
            connectWaiter = cw
            // autoConnect false asks for a direct connection over LE transport.
            val g = found.device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            gatt = g

            // A timeout yields null, which fails the check below just like an error status.
            val status = withTimeoutOrNull(20_000) { cw.await() }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                TestLog.i("pripojenie zlyhalo")
                disconnect()
                return@launch
            }

            val dw = CompletableDeferred<Int>()
            discoverWaiter = dw
            g.discoverServices()
            val discover = withTimeoutOrNull(20_000) { dw.await() }
            // Discovery must succeed and the profile's service must be present; otherwise the lamp
            // is treated as unusable and closed.
            if (discover != BluetoothGatt.GATT_SUCCESS || g.getService(spec.service) == null) {
                TestLog.i("služba lampy sa nenašla")
                disconnect()
                return@launch
            }

            // Only published once services are known, so observers never see a connection without
            // the lamp service.
            _connectedTo.value = found.address
            TestLog.i("pripojené za ${System.currentTimeMillis() - t0} ms")

            // readState only launches its reads; they and the two subscriptions each take opLock,
            // so they run one at a time in whatever order they get the lock.
            readState()
            enableNotify(spec.light)
            enableNotify(spec.button)
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        // Cleared first, so that a stack which reports this disconnect at once does not log it
        // as a lost link.
        _connectedTo.value = null
        // Each call is wrapped separately so close() still runs if disconnect() throws.
        gatt?.let {
            runCatching { it.disconnect() }
            runCatching { it.close() }
        }
        gatt = null
        _on.value = null
        _presses.value = null
        // Releases an operation waiting on its callback with status -1, so it fails now instead of
        // after its 25 s timeout.
        pending?.complete(Pair(-1, null))
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectWaiter?.complete(status)
            } else {
                // A disconnect with success status becomes -1; for example status 0 with state
                // DISCONNECTED makes connect() see -1 and fail instead of proceeding.
                connectWaiter?.complete(
                    if (status == BluetoothGatt.GATT_SUCCESS) -1 else status
                )
                // Also releases discovery and any pending operation so none waits out its timeout
                // after the link drops.
                discoverWaiter?.complete(-1)
                pending?.complete(Pair(-1, null))
                // Logged only for an established link; failed attempts, and disconnects begun by
                // disconnect() (which clears the flag first), stay silent.
                if (_connectedTo.value != null) {
                    TestLog.i("spojenie s lampou prerušené (status $status)")
                }
                _connectedTo.value = null
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            discoverWaiter?.complete(status)
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            // API 33+ callback that delivers the value directly.
            pending?.complete(Pair(status, value))
        }

        @Deprecated("API < 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // On API 33+ completion comes from the overload above, so this one only acts on older
            // versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                pending?.complete(Pair(status, characteristic.value))
            }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // Write completion carries no data, only the status.
            pending?.complete(Pair(status, null))
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Completion of the CCCD write started by enableNotify.
            pending?.complete(Pair(status, null))
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            onNotification(characteristic.uuid, value)
        }

        @Deprecated("API < 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // A null value is treated as empty; for the light characteristic that reads as
                // off.
                onNotification(characteristic.uuid, characteristic.value ?: byteArrayOf())
            }
        }
    }

    private fun onNotification(uuid: UUID, value: ByteArray) {
        // Matched against the current profile; notifications from any other characteristic are
        // ignored.
        when (uuid) {
            spec.light -> {
                // Only a first byte of exactly 1 means on: [0x01] → true, while [0x02] or an empty
                // value → false.
                _on.value = (value.firstOrNull()?.toInt() ?: 0) == 1
                TestLog.i("notifikácia: svetlo ${if (_on.value == true) "ZAP" else "VYP"} (prepnuté na lampe)")
            }
            spec.button -> {
                _presses.value = Lamp.bytesToInt(value)
                TestLog.i("notifikácia: tlačidlo stlačené (${_presses.value}×)")
            }
        }
    }

    // --- operations ---

    fun readState() = scope.launch {
        // A failed read returns null and leaves the flow unchanged.
        read(spec.light)?.let { _on.value = (it.firstOrNull()?.toInt() ?: 0) == 1 }
        read(spec.button)?.let { _presses.value = Lamp.bytesToInt(it) }
        read(spec.info)?.let {
            _info.value = it.toString(Charsets.UTF_8)
            TestLog.i("info (${it.size} B): ${_info.value}")
        }
    }

    /**
     * The on state changes only after a successful write with response, so a failure leaves the
     * shown state as it was.
     */
    fun setLight(value: Boolean) = scope.launch {
        val t0 = System.currentTimeMillis()
        if (write(spec.light, byteArrayOf(if (value) 1 else 0), withResponse = true)) {
            val latency = System.currentTimeMillis() - t0
            _lastLatencyMs.value = latency
            _on.value = value
            TestLog.i("svetlo ${if (value) "ZAP" else "VYP"} potvrdené za $latency ms")
        }
    }

    fun sendMessage(text: String) = scope.launch {
        // No response is requested; success means the write started and its callback reported
        // success within the timeout.
        val ok = write(spec.message, text.toByteArray(Charsets.UTF_8), withResponse = false)
        if (ok) TestLog.i("správa odoslaná: „${text}“")
    }

    /** Reads from whatever our current [spec] points at, under the [opLock]. */
    private suspend fun read(uuid: UUID): ByteArray? = opLock.withLock {
        // Not connected, or the characteristic is missing: returns null without touching pending.
        val g = gatt ?: return@withLock null
        val characteristic = g.getService(spec.service)?.getCharacteristic(uuid) ?: return@withLock null
        val waiter = CompletableDeferred<Pair<Int, ByteArray?>>()
        // Set before starting the read so an immediate callback completes this waiter.
        pending = waiter
        // The stack refused to start the read; null is returned without logging.
        if (!g.readCharacteristic(characteristic)) return@withLock null
        // -2 marks a timeout
        val (status, value) = withTimeoutOrNull(25_000) { waiter.await() }
            ?: Pair(-2, null)
        // Logs failures from a device error, -1 from a disconnect, and -2 from a timeout.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            TestLog.i("čítanie zlyhalo (status $status)")
            return@withLock null
        }
        value
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private suspend fun write(uuid: UUID, value: ByteArray, withResponse: Boolean): Boolean =
        opLock.withLock {
            val g = gatt ?: return@withLock false
            val characteristic = g.getService(spec.service)?.getCharacteristic(uuid) ?: return@withLock false
            val writeType =
                if (withResponse) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

            val waiter = CompletableDeferred<Pair<Int, ByteArray?>>()
            pending = waiter
            // API 33+ returns a status code from a call that takes the value; older versions
            // return a boolean and take the type and value stored on the characteristic.
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(characteristic, value, writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                characteristic.writeType = writeType
                characteristic.value = value
                g.writeCharacteristic(characteristic)
            }
            if (!started) return@withLock false

            // -2 marks a timeout
            val (status, _) = withTimeoutOrNull(25_000) { waiter.await() }
                ?: Pair(-2, null)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                TestLog.i("zápis zlyhal (status $status)")
            }
            // true only when the callback reported GATT_SUCCESS within the timeout.
            status == BluetoothGatt.GATT_SUCCESS
        }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private suspend fun enableNotify(uuid: UUID): Unit = opLock.withLock {
        val g = gatt ?: return@withLock
        val characteristic = g.getService(spec.service)?.getCharacteristic(uuid) ?: return@withLock
        // Enables local delivery of notifications; the CCCD write below asks the lamp to send
        // them.
        g.setCharacteristicNotification(characteristic, true)
        // Without a CCCD descriptor, only local delivery is enabled and nothing is logged.
        val descriptor = characteristic.getDescriptor(Lamp.CCCD) ?: return@withLock
        val waiter = CompletableDeferred<Pair<Int, ByteArray?>>()
        pending = waiter
        val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(
                descriptor,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            ) == BluetoothGatt.GATT_SUCCESS
        } else {
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(descriptor)
        }
        // The stack refused the descriptor write; returns silently.
        if (!written) return@withLock
        // -2 marks a timeout
        val (status, _) = withTimeoutOrNull(25_000) { waiter.await() }
            ?: Pair(-2, null)
        // Any UUID other than the light is labelled as the button.
        TestLog.i(
            "notifikácie ${if (uuid == spec.light) "SVETLO" else "TLAČIDLO"}: " +
                if (status == BluetoothGatt.GATT_SUCCESS) "OK" else "chyba $status"
        )
    }
}
