/*
 * Drives the controller screen of MainActivity under Robolectric, with the test playing the
 * scanner and the remote lamps through Robolectric shadows. setUp grants Bluetooth and opens the
 * controller card. Each test then feeds scan results to the shadow scanner's callbacks, builds
 * lamp services the shadow GATT client can discover, and fires connection and characteristic
 * callbacks by hand. Assertions read screen text and position from the Compose semantics tree, and
 * lines from TestLog logged since the test instance was built. Waits poll, because the controller
 * changes its state off the main thread.
 */
package app.calrelin.testdevice

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The controller as MainActivity runs it; the test plays the Bluetooth stack and the lamps. */
@RunWith(RobolectricTestRunner::class)
class ControllerTest {
    /**
     * The controller's flows emit on Dispatchers.Default: the composition's collectors resume on
     * the main thread, as on a phone, not on the emitting thread, where they raced with the UI.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val app = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * The shadowed default adapter: getRemoteDevice on it yields the devices that adverts and GATT
     * clients are tied to.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * A getter, so each use shadows whatever scanner the adapter returns at that moment.
     */
    private val scanner get() = shadowOf(adapter.bluetoothLeScanner)

    /**
     * Runs after the rule has launched the activity; the controller screen is only reachable once
     * Bluetooth is granted and its card is tapped.
     */
    @Before fun setUp() {
        app.allowBluetooth()
        app.onNodeWithText("Ovládač (centrál)").performClick()
    }

    /** An advertisement of [service] from [address], as the scanner reports it. */
    private fun advert(service: UUID, address: String, rssi: Int): ScanResult {
        // A 128-bit UUID goes on air little-endian: the low 64 bits first, then the high 64 bits,
        // each little-endian, which reverses all 16 bytes of the UUID.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        // One AD structure: length 17 (the type byte plus 16 UUID bytes), then type 0x07, the
        // complete list of 128-bit service UUIDs. It is parsed through ScanRecord's hidden
        // parseFromBytes by reflection.
        val record = ReflectionHelpers.callStaticMethod<ScanRecord>(
            ScanRecord::class.java, "parseFromBytes", ClassParameter.from(ByteArray::class.java, byteArrayOf(17, 0x07) + uuid),
        )
        return ScanResult(adapter.getRemoteDevice(address), record, rssi, 0L)
    }

    /**
     * Delivers the result to every callback registered with the shadow scanner; when no scan is
     * running there are none, and the result goes nowhere.
     */
    private fun heard(result: ScanResult) =
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }

    /**
     * Counts nodes whose text contains [text]; count("dBm") is how many lamp cards show a signal
     * strength.
     */
    private fun count(text: String) = app.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size
    /**
     * Top edge in root coordinates; a smaller value is higher on screen, which is how the tests
     * check sort order.
     */
    private fun top(text: String) = app.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top
    /**
     * The whole latency line, compared before and after a failed write to show it did not change.
     */
    private fun latencyText() = app.onNodeWithText("Odozva posledného príkazu", substring = true)
        .fetchSemanticsNode().config[SemanticsProperties.Text].single().text
    /**
     * Taken when JUnit builds the test instance, before the activity starts. TestLog is a
     * process-wide object, so logged only considers lines added from here on.
     */
    private val logStart = TestLog.lines.value.size
    private fun logged(line: String) = line in TestLog.lines.value.drop(logStart)

    /**
     * Three adverts arrive: A at -70, B at -45 and an unknown service at -30. Only the two lamps
     * get cards, with the stronger B above A, plus one note that several lamps were found.
     */
    @Test fun scansForBothProfilesStrongestFirst() {
        app.onNodeWithText("Hľadať lampy").performClick()
        // The single active scan must filter on exactly the two profiles' service UUIDs, in
        // Lamp.ALL order.
        assertEquals(Lamp.ALL.map { it.service }, scanner.activeScans.single().scanFilters().map { it.serviceUuid!!.uuid })
        heard(advert(Lamp.A.service, "AA:BB:CC:DD:EE:01", -70))
        heard(advert(Lamp.B.service, "AA:BB:CC:DD:EE:02", -45))
        // Even though this advert is the strongest, it matches no profile, so count("dBm") must
        // stay 2.
        heard(advert(UUID.randomUUID(), "AA:BB:CC:DD:EE:03", -30))
        app.waitForText("💡 BLX Lampa A")
        app.waitForText("AA:BB:CC:DD:EE:02 · -45 dBm · ťukni na pripojenie")
        assertTrue(top("🔵 BLX Lampa B") < top("💡 BLX Lampa A"))
        assertEquals(1, count("Našli sa viaceré lampy"))
        assertEquals(2, count("dBm"))

        // A new advert from A at -40 must update A's card rather than add one. Being stronger than
        // B's -45 now, it must move above B.
        heard(advert(Lamp.A.service, "AA:BB:CC:DD:EE:01", -40))
        app.waitForText("AA:BB:CC:DD:EE:01 · -40 dBm", substring = true)
        assertEquals(2, count("dBm"))
        assertTrue(top("AA:BB:CC:DD:EE:01 · -40 dBm") < top("🔵 BLX Lampa B"))

        // Stopping must remove the scan from the scanner at once.
        app.onNodeWithText("Hľadám… (zastaviť)").performClick()
        assertTrue(scanner.activeScans.isEmpty())
        val restarted = System.currentTimeMillis()
        app.onNodeWithText("Hľadať lampy").performClick()
        // A new scan starts with no cards from the previous one.
        app.waitUntil(5_000) { count("dBm") == 0 }
        // With no adverts, the scan must end by itself: no earlier than 10 s after the restart
        // (checked below), and within this 12 s wait.
        app.waitForText("Hľadať lampy", timeoutMillis = 12_000)
        assertTrue(scanner.activeScans.isEmpty())
        // The stopped scan's timer does not cut the new scan short.
        assertTrue(System.currentTimeMillis() - restarted >= 10_000)

        // With the adapter off and BLE scanning not always available, the search tap must log that
        // Bluetooth is off.
        shadowOf(adapter).setEnabled(false)
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        app.onNodeWithText("Hľadať lampy").performClick()
        assertTrue(logged("Bluetooth je vypnutý"))
    }

    /** The GATT side of a lamp of [spec]: its service with values to read. */
    private fun lampService(spec: LampSpec) = BluetoothGattService(spec.service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        // Each characteristic gets the given properties and no permissions. cccd adds Lamp.CCCD so
        // the app has a descriptor to write its subscription to.
        fun add(uuid: UUID, props: Int, value: ByteArray?, cccd: Boolean = false) = addCharacteristic(
            BluetoothGattCharacteristic(uuid, props, 0).also { ch ->
                ch.value = value
                if (cccd) ch.addDescriptor(BluetoothGattDescriptor(Lamp.CCCD, 0))
            },
        )
        val read = BluetoothGattCharacteristic.PROPERTY_READ
        val notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        // Light starts at 1, so after connecting the screen should read Svetlo ZAPNUTÉ.
        add(spec.light, read or notify or BluetoothGattCharacteristic.PROPERTY_WRITE, byteArrayOf(1), cccd = true)
        // 300 as little-endian bytes [44, 1, 0, 0], which the screen should show as 300 presses.
        add(spec.button, read or notify, Lamp.intToBytes(300), cccd = true)
        // The log line after connecting reports this text's byte length.
        add(spec.info, read, spec.infoText.toByteArray())
        // Write-only with no value; tests read back what the app wrote into it.
        add(spec.message, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null)
    }

    /** Finds a lamp of [spec] and taps its card: the GATT client the app opened to it. */
    private fun tapLamp(spec: LampSpec, address: String): BluetoothGatt {
        val result = advert(spec.service, address, -50)
        app.onNodeWithText("Hľadať lampy").performClick()
        heard(result)
        // Tapping the card by its label makes the app open a GATT client to the advertising
        // device.
        app.onNodeWithText(spec.label, substring = true).performClick()
        // Polled, because the client may only appear after the click returns.
        app.waitUntil(5_000) { shadowOf(result.device).bluetoothGatts.isNotEmpty() }
        return shadowOf(result.device).bluetoothGatts.single()
    }

    /** Taps a lamp of [spec] and plays the link coming up with [service] on it. */
    private fun connect(spec: LampSpec, service: BluetoothGattService, address: String = "AA:BB:CC:DD:EE:02"): BluetoothGatt {
        val gatt = tapLamp(spec, address)
        // The service and notification permission are set before the connection is reported, so
        // whatever the app does on connecting already finds them.
        shadowOf(gatt).addDiscoverableService(service)
        service.characteristics.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
        shadowOf(gatt).notifyConnection(address)
        return gatt
    }

    /**
     * Connects to lamp B, then checks the status line, button count 300, both subscriptions and
     * the info log line. After that it drives a light write, a failed write, a refresh, a long
     * message and incoming notifications.
     */
    @Test fun connectsReadsSubscribesAndControlsTheLamp() {
        val service = lampService(Lamp.B)
        val gatt = connect(Lamp.B, service)
        app.waitForText("Pripojené: BLX Lampa B · AA:BB:CC:DD:EE:02")
        app.waitForText("Stlačenia tlačidla na lampe: 300")
        app.waitUntil(5_000) { logged("notifikácie TLAČIDLO: OK") }
        app.onNodeWithText("Svetlo ZAPNUTÉ").assertExists()
        assertTrue(logged("info (${Lamp.B.infoText.toByteArray().size} B): ${Lamp.B.infoText}"))
        val light = service.getCharacteristic(Lamp.B.light)
        val button = service.getCharacteristic(Lamp.B.button)
        // Both notifying characteristics must have had ENABLE_NOTIFICATION_VALUE written to their
        // CCCD.
        for (ch in listOf(light, button)) {
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ch.getDescriptor(Lamp.CCCD).value)
        }

        // A successful off write must store 0 in the light, change the state text and show a
        // latency in ms.
        app.onNodeWithText("Vypnúť").performClick()
        app.waitForText("Svetlo VYPNUTÉ")
        app.waitForText(" ms", substring = true)
        assertArrayEquals(byteArrayOf(0), light.value)
        val latency = latencyText()

        // With writes failing, the value 1 still lands in the shadow characteristic. The screen
        // must stay VYPNUTÉ and keep its old latency text, and the 200 ms sleep gives a late
        // update time to appear.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
        app.onNodeWithText("Zapnúť").performClick()
        app.waitUntil(5_000) { light.value.contentEquals(byteArrayOf(1)) }
        Thread.sleep(200)
        app.onNodeWithText("Svetlo VYPNUTÉ").assertExists()
        assertEquals(latency, latencyText())
        // Restored so the writes that follow succeed.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS)

        // The value changes behind the app's back. Načítať stav must then reread button (301),
        // light and info, so the log gains a second info line.
        button.value = Lamp.intToBytes(301)
        app.onNodeWithText("Načítať stav").performClick()
        app.waitForText("Stlačenia tlačidla na lampe: 301")
        app.waitForText("Svetlo ZAPNUTÉ")
        app.waitUntil(5_000) { TestLog.lines.value.drop(logStart).count { it.startsWith("info (") } == 2 }

        // 70 characters are typed, but only the first 60 must be written and logged.
        val text = "x".repeat(70)
        app.onNodeWithText("Ahoj z diaľky").performTextReplacement(text)
        app.onNodeWithText("Poslať").performClick()
        app.waitUntil(5_000) { logged("správa odoslaná: „${text.take(60)}“") }
        assertArrayEquals(text.take(60).toByteArray(), service.getCharacteristic(Lamp.B.message).value)
        // A focused field keeps its cursor blinking, and the next test's screen never got idle.
        app.runOnIdle { app.activity.currentFocus?.clearFocus() }

        // Notifications arrive through the client's own callback: light 0 and button 302 must show
        // without any read.
        val callback = shadowOf(gatt).gattCallback
        callback.onCharacteristicChanged(gatt, light, byteArrayOf(0))
        callback.onCharacteristicChanged(gatt, button, Lamp.intToBytes(302))
        app.waitForText("Svetlo VYPNUTÉ")
        app.waitForText("Stlačenia tlačidla na lampe: 302")
    }

    /**
     * Two connect calls in a row on the UI thread, and the first lamp never answers. The first
     * client must be closed, the second must connect, and 20.5 s later the first attempt's timeout
     * must neither drop nor close the second link.
     */
    @Test fun aSecondLampTakesOverAFirstThatIsStillConnecting() {
        val controller = LampController(app.activity.applicationContext)
        // Builds Found directly, skipping the scan and the cards.
        fun found(spec: LampSpec, address: String) = LampController.Found(address, -50, adapter.getRemoteDevice(address), spec)
        val first = found(Lamp.A, "AA:BB:CC:DD:EE:01")
        val second = found(Lamp.B, "AA:BB:CC:DD:EE:02")
        // Two quick taps; the first lamp never answers.
        app.runOnUiThread { controller.connect(first); controller.connect(second) }
        app.waitUntil(5_000) { listOf(first, second).all { shadowOf(it.device).bluetoothGatts.isNotEmpty() } }
        // By the time both clients exist, the first is already closed.
        assertTrue(shadowOf(shadowOf(first.device).bluetoothGatts.single()).isClosed)
        val gatt = shadowOf(second.device).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(lampService(Lamp.B))
        shadowOf(gatt).notifyConnection(second.address)
        app.waitUntil(5_000) { controller.connectedTo.value == second.address }
        // Past the first attempt's 20 s connection timeout.
        Thread.sleep(20_500)
        assertEquals(second.address, controller.connectedTo.value)
        assertFalse(shadowOf(gatt).isClosed)
    }

    /**
     * Three failures must each bring back the search button. A disconnect with a non-success
     * status logs a failed connection. A lamp lacking its service logs that the service was not
     * found. A link that goes while a read is pending ends that read with status -1.
     */
    @Test fun failedConnectionsDisconnectAndLinkLossReturnToTheScan() {
        val gatt = tapLamp(Lamp.A, "AA:BB:CC:DD:EE:01")
        // Status 133 with DISCONNECTED, reported before any connection came up.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        app.waitUntil(5_000) { logged("pripojenie zlyhalo") }
        app.waitForText("Hľadať lampy")

        // An A advert whose GATT side offers only B's service, so the lookup of A's service fails.
        connect(Lamp.A, lampService(Lamp.B))
        app.waitUntil(5_000) { logged("služba lampy sa nenašla") }
        app.waitForText("Hľadať lampy")

        // The info read gets no answer, so it is in progress when the link goes.
        for ((address, userDisconnects) in listOf("AA:BB:CC:DD:EE:03" to true, "AA:BB:CC:DD:EE:04" to false)) {
            val from = TestLog.lines.value.size
            // Each pass uses a new address, so it gets its own device and GATT client.
            val gatt = connect(Lamp.A, lampService(Lamp.A).apply { getCharacteristic(Lamp.A.info).value = null }, address)
            app.waitForText("Stlačenia tlačidla na lampe: 300")
            app.waitUntil(2_000) { shadowOf(gatt).latestReadBytes == null }
            // In the first pass the user taps Odpojiť; in the second the link drops from the
            // lamp's side.
            if (userDisconnects) app.onNodeWithText("Odpojiť").performClick() else shadowOf(gatt).notifyDisconnection(address)
            // Either way, the pending info read must be logged as failed with status -1.
            app.waitUntil(2_000) { "čítanie zlyhalo (status -1)" in TestLog.lines.value.drop(from) }
            app.waitForText("Hľadať lampy")
            // Only a drop the user did not ask for logs the interrupted-link line.
            assertEquals(!userDisconnects, TestLog.lines.value.drop(from).any { it.startsWith("spojenie s lampou prerušené") })
        }
    }
}
