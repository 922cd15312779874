/*
 * Drives the lamp (peripheral) side of MainActivity under Robolectric. RecordingGattServer
 * replaces the GATT server shadow, so the test can reach the server the app opened, call its
 * callback as controllers would, and inspect every response status and notification. A camera with
 * a flash lets the torch be read back as the lamp's light. A known adapter name makes renaming and
 * restoring visible. Each test calls open first: it completes service registration and steps the
 * main looper until advertising starts.
 */
package app.calrelin.testdevice

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The lamp as MainActivity runs it; the test plays the Bluetooth stack and the controllers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGattServer::class])
class LampTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val camera = context.getSystemService(CameraManager::class.java)
    private val phone = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
    private val other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")
    /**
     * Set by open; reading it in a test that skipped open throws.
     */
    private lateinit var server: RecordingGattServer
    /**
     * A getter, so it always goes to the server open last assigned.
     */
    private val callback get() = server.gattServerCallback

    @Before fun setUp() {
        // Registers camera "0" with a flash unit, so its torch mode can be read back below.
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(camera).addCamera("0", flash)
        app.allowBluetooth()
        // A known name to compare with after the lamp gives up the profile's label.
        adapter.setName("Môj telefón")
    }

    /** Taps the chooser card and plays the stack: the service is added, advertising starts. */
    private fun open(spec: LampSpec) {
        app.onNodeWithText("${spec.label} – zariadenie").performClick()
        // The shadow marked itself as last when the app added its service during the tap above.
        server = RecordingGattServer.last
        val service = server.server.getService(spec.service)
        // Reports the service as added. From there, the rename must be the last log line at 599
        // ms, and advertising must start exactly 1 ms later at 600 ms.
        callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599))
        assertEquals("meno telefónu dočasne zmenené na „${spec.label}“", TestLog.lines.value.last())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(TestLog.lines.value.last().startsWith("lampa vysiela"))
    }

    /**
     * Looks up by UUID in the one service the server holds.
     */
    private fun ch(uuid: UUID) = server.server.services.single().getCharacteristic(uuid)
    /**
     * Status 0 is GATT_SUCCESS; the state argument decides between connect and disconnect.
     */
    private fun connect(device: BluetoothDevice, connected: Boolean = true) =
        callback.onConnectionStateChange(device, 0, if (connected) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED)
    /**
     * A CCCD write with preparedWrite false, responseNeeded true and offset 0, as a controller
     * sends to subscribe or unsubscribe.
     */
    private fun subscribe(device: BluetoothDevice, uuid: UUID, on: Boolean = true) =
        callback.onDescriptorWriteRequest(device, 1, ch(uuid).getDescriptor(Lamp.CCCD), false, true, 0,
            if (on) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
    /**
     * Always from phone with request id 1. Returns the (status, value) the app answered with,
     * assuming it responds before the callback returns.
     */
    private fun read(uuid: UUID, offset: Int = 0): Pair<Int, ByteArray?> {
        callback.onCharacteristicReadRequest(phone, 1, offset, ch(uuid))
        return server.sent.last()
    }
    /**
     * True while camera "0" has its torch on.
     */
    private val torch get() = shadowOf(camera).getTorchMode("0")

    /**
     * For each profile, checks the four characteristics' properties, CCCDs on light and button,
     * and the phone renamed to the label. Leaving the mode must restore the name, close the
     * server, cancel the phone's link and turn the torch off. Destroying the activity must also
     * restore the name and close the server.
     */
    @Test fun startsAdvertisingAsEachProfileAndStopsCleanly() {
        for (spec in Lamp.ALL) {
            open(spec)
            val service = server.server.getService(spec.service)
            val props = listOf(spec.light, spec.button, spec.info, spec.message).map { service.getCharacteristic(it).properties }
            assertEquals(listOf(
                BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            ), props)
            assertTrue(listOf(spec.light, spec.button).all { service.getCharacteristic(it).getDescriptor(Lamp.CCCD) != null })
            assertEquals(spec.label, adapter.name)
            app.onNodeWithText("📡 vysiela · pripojené ovládače: 0").assertExists()

            connect(phone)
            // Tapping the off state turns the torch on.
            app.onNodeWithText("VYPNUTÁ").performClick()
            assertTrue(torch)
            app.onNodeWithText("Zmeniť mód").performClick()
            assertEquals("Môj telefón", adapter.name)
            assertTrue(server.isClosed)
            assertTrue(server.isConnectionCancelled(phone))
            assertFalse(torch)
        }
        open(Lamp.A)
        app.onNodeWithText("📡 vysiela · pripojené ovládače: 0").assertExists()
        app.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertEquals("Môj telefón", adapter.name)
        assertTrue(server.isClosed)
    }

    /**
     * CCCD state is kept per controller: phone's subscription reads enabled for phone and disabled
     * for other. A controller that reconnects starts unsubscribed.
     */
    @Test fun followsControllersAndEachOnesSubscriptions() {
        open(Lamp.A)
        connect(phone); connect(other)
        app.onNodeWithText("📡 vysiela · pripojené ovládače: 2").assertExists()
        subscribe(phone, Lamp.A.light)
        val cccd = ch(Lamp.A.light).getDescriptor(Lamp.CCCD)
        fun cccdOf(device: BluetoothDevice): ByteArray? {
            // Request id 2; the response value is the CCCD as that device sees it.
            callback.onDescriptorReadRequest(device, 2, 0, cccd)
            return server.sent.last().second
        }
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccdOf(phone))
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, cccdOf(other))
        subscribe(phone, Lamp.A.light, on = false)
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, cccdOf(phone))

        subscribe(phone, Lamp.A.light)
        // The disconnect drops the count to 1 and forgets phone's subscription, as the read after
        // reconnecting shows.
        connect(phone, connected = false)
        app.onNodeWithText("📡 vysiela · pripojené ovládače: 1").assertExists()
        connect(phone)
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, cccdOf(phone))
        app.onNodeWithText("📡 vysiela · pripojené ovládače: 2").assertExists()
    }

    /**
     * Reads and writes answered by request type, from phone only.
     */
    @Test fun answersReadsAndWrites() {
        open(Lamp.B)
        connect(phone)
        val info = Lamp.B.infoText.toByteArray()
        assertEquals(BluetoothGatt.GATT_SUCCESS, read(Lamp.B.light).first)
        // The light starts off, so the read returns [0].
        assertArrayEquals(byteArrayOf(0), server.sent.last().second)
        assertArrayEquals(info, read(Lamp.B.info).second)
        // Offset 5 returns the bytes from index 5 on; an offset equal to the size returns an empty
        // array.
        assertArrayEquals(info.copyOfRange(5, info.size), read(Lamp.B.info, offset = 5).second)
        assertArrayEquals(ByteArray(0), read(Lamp.B.info, offset = info.size).second)
        // One byte past the end is refused with GATT_INVALID_OFFSET.
        assertEquals(BluetoothGatt.GATT_INVALID_OFFSET, read(Lamp.B.info, offset = info.size + 1).first)
        // Message has no read property, and the app answers the read with GATT_INVALID_OFFSET.
        assertEquals(BluetoothGatt.GATT_INVALID_OFFSET, read(Lamp.B.message).first)

        subscribe(phone, Lamp.B.light)
        val before = server.sent.size
        // Phone subscribed to light and then wrote it; the writer itself must not be notified of
        // its own change.
        callback.onCharacteristicWriteRequest(phone, 3, ch(Lamp.B.light), false, true, 0, byteArrayOf(1))
        app.onNodeWithText("ZAPNUTÁ").assertExists()
        assertTrue(torch)
        assertTrue(server.notified.isEmpty())
        assertEquals(listOf(BluetoothGatt.GATT_SUCCESS), server.sent.drop(before).map { it.first })
        assertArrayEquals(byteArrayOf(1), read(Lamp.B.light).second)

        // A write without response (responseNeeded false) gets no response, but its text is shown.
        callback.onCharacteristicWriteRequest(phone, 4, ch(Lamp.B.message), false, false, 0, "Ahoj lampa".toByteArray())
        app.onNodeWithText("Správa: „Ahoj lampa“").assertExists()
        callback.onCharacteristicWriteRequest(phone, 5, ch(Lamp.B.info), false, true, 0, byteArrayOf(1))
        callback.onCharacteristicWriteRequest(phone, 6, ch(Lamp.B.button), false, false, 0, byteArrayOf(1))
        // After before: light write and light read give 2 responses. The message write sends none,
        // the info write with response is refused, and the button write without response sends
        // none, so exactly one GATT_WRITE_NOT_PERMITTED remains.
        assertEquals(listOf(BluetoothGatt.GATT_WRITE_NOT_PERMITTED), server.sent.drop(before + 2).map { it.first })
    }

    /**
     * Phone subscribes to light and button, other only to button. On, off and two presses must
     * give 2 light notifications to phone plus 2 × 2 button ones, 6 in all.
     */
    @Test fun tapAndButtonNotifyOnlySubscribedControllers() {
        open(Lamp.A)
        connect(phone); connect(other)
        subscribe(phone, Lamp.A.light)
        subscribe(phone, Lamp.A.button)
        subscribe(other, Lamp.A.button)

        app.onNodeWithText("VYPNUTÁ").performClick()
        app.onNodeWithText("ZAPNUTÁ").assertExists()
        assertTrue(torch)
        app.onNodeWithText("ZAPNUTÁ").performClick()
        assertFalse(torch)
        // The button label shows the count before the tap: 0× for the first press, then 1×.
        repeat(2) { app.onNodeWithText("Stlačiť tlačidlo (${it}×)").performClick() }
        app.onNodeWithText("Stlačiť tlačidlo (2×)").assertExists()
        assertArrayEquals(Lamp.intToBytes(2), read(Lamp.A.button).second)

        // Compared as a set, because the two devices may be notified in any order; the size check
        // below rules out duplicates.
        assertEquals(
            setOf("${phone.address} ${Lamp.A.light} [1]", "${phone.address} ${Lamp.A.light} [0]") +
                (1..2).flatMap { n -> listOf(phone, other).map { "${it.address} ${Lamp.A.button} ${Lamp.intToBytes(n).toList()}" } },
            server.notified.map { (address, uuid, value) -> "$address $uuid ${value.toList()}" }.toSet(),
        )
        assertEquals(6, server.notified.size)
    }
}
