package app.calrelin.testdevice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.UUID

/** Profily lámp A a B a to, čo zdieľa lampa aj ovládač. */
object Lamp {
    val A = LampSpec(
        label = "BLX Lampa A",
        service = UUID.fromString("6e7a0001-2b1c-4b8e-9a55-0c1a5a3b0a01"),
        light = UUID.fromString("6e7a0002-2b1c-4b8e-9a55-0c1a5a3b0a01"),
        button = UUID.fromString("6e7a0003-2b1c-4b8e-9a55-0c1a5a3b0a01"),
        info = UUID.fromString("6e7a0004-2b1c-4b8e-9a55-0c1a5a3b0a01"),
        message = UUID.fromString("6e7a0005-2b1c-4b8e-9a55-0c1a5a3b0a01"),
        color = 0xFFFFD54FL,
        infoText = "BLX Lampa A · testovacia lampa",
    )

    val B = LampSpec(
        label = "BLX Lampa B",
        service = UUID.fromString("6e7a0001-2b1c-4b8e-9a55-0c1a5a3b0b02"),
        light = UUID.fromString("6e7a0002-2b1c-4b8e-9a55-0c1a5a3b0b02"),
        button = UUID.fromString("6e7a0003-2b1c-4b8e-9a55-0c1a5a3b0b02"),
        info = UUID.fromString("6e7a0004-2b1c-4b8e-9a55-0c1a5a3b0b02"),
        message = UUID.fromString("6e7a0005-2b1c-4b8e-9a55-0c1a5a3b0b02"),
        color = 0xFF64B5F6L,
        infoText = "BLX Lampa B · testovacia lampa",
    )

    val ALL = listOf(A, B)

    /** Client Characteristic Configuration descriptor (0x2902). */
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Manufacturer data inzerované pod company id 0xFFFF. */
    val MANUFACTURER_DATA = byteArrayOf('B'.code.toByte(), 'L'.code.toByte(), 'X'.code.toByte(), 1)

    fun bySevice(uuid: UUID): LampSpec? = ALL.firstOrNull { it.service == uuid }

    /** Počítadlo tlačidla ako 4 bajty little-endian. */
    fun intToBytes(value: Int) = ByteArray(4) { (value shr (8 * it)).toByte() }

    fun bytesToInt(bytes: ByteArray) =
        bytes.take(4).foldIndexed(0) { i, acc, b -> acc or ((b.toInt() and 0xFF) shl (8 * i)) }

    /** Runtime oprávnenia pre sken, pripojenie a advertising na bežiacej verzii Androidu. */
    fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    fun hasPermissions(context: Context) =
        permissions().all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
