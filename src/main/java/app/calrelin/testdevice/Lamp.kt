/*
 * Defines the two lamp profiles and what both roles share: service and characteristic UUIDs, the
 * CCCD, the advertised manufacturer data, the four-byte counter codec and the runtime permissions.
 * The controller side finds a profile from an advertised service with byService. Both sides turn
 * the button counter into bytes and back with intToBytes and bytesToInt.
 */
package app.calrelin.testdevice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.UUID

/** Profily lámp A a B a to, čo zdieľa lampa aj ovládač. */
object Lamp {
    val A = profile("A", "0a01", color = 0xFFFFD54FL)

    val B = profile("B", "0b02", color = 0xFF64B5F6L)

    val ALL = listOf(A, B)

    /** Client Characteristic Configuration descriptor (0x2902). */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Manufacturer data inzerované pod company id 0xFFFF. */
    val MANUFACTURER_DATA = byteArrayOf('B'.code.toByte(), 'L'.code.toByte(), 'X'.code.toByte(), 1)

    /** The UUIDs of the two profiles differ in their last four digits. */
    private fun profile(letter: String, id: String, color: Long): LampSpec {
        // For n = 1 and id "0a01" this gives 6e7a0001-2b1c-4b8e-9a55-0c1a5a3b0a01, and n runs 1 to
        // 5 for service, light, button, info and message.
        fun uuid(n: Int) = UUID.fromString("6e7a000$n-2b1c-4b8e-9a55-0c1a5a3b$id")
        return LampSpec(
            label = "BLX Lampa $letter",
            service = uuid(1), light = uuid(2), button = uuid(3), info = uuid(4), message = uuid(5),
            color = color,
            infoText = "BLX Lampa $letter · testovacia lampa",
        )
    }

    /**
     * Returns null when no profile advertises that service UUID.
     */
    fun byService(uuid: UUID): LampSpec? = ALL.firstOrNull { it.service == uuid }

    /** Počítadlo tlačidla ako 4 bajty little-endian. */
    fun intToBytes(value: Int) = ByteArray(4) { (value shr (8 * it)).toByte() }

    /**
     * Reads at most the first four bytes, low byte first, masking each to 0..255 so a negative
     * byte doesn't smear sign bits. For example [44, 1, 0, 0] gives 44 + 1·256 = 300, the inverse
     * of intToBytes(300). An empty array gives 0.
     */
    fun bytesToInt(bytes: ByteArray) =
        bytes.take(4).foldIndexed(0) { i, acc, b -> acc or ((b.toInt() and 0xFF) shl (8 * i)) }

    /** Runtime oprávnenia pre sken, pripojenie a advertising na bežiacej verzii Androidu. */
    fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 (API 31), Bluetooth is split into separate scan, connect and
            // advertise permissions.
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
            )
        } else {
            // Before Android 12, BLE scanning requires fine location.
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * True only when every permission listed for this Android version is granted.
     */
    fun hasPermissions(context: Context) =
        permissions().all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
