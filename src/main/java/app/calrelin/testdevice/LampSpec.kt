package app.calrelin.testdevice

import java.util.UUID

/**
 * Jeden profil lampy: UUID služby a jej štyroch charakteristík, meno, farba a info text.
 *
 * [label] je aj meno telefónu, kým hrá túto lampu; spolu s [Lamp.MANUFACTURER_DATA] sa musí zmestiť
 * do 31-bajtovej scan response. [color] je ARGB svietiacej lampy.
 */
data class LampSpec(
    val label: String,
    val service: UUID,
    val light: UUID,
    val button: UUID,
    val info: UUID,
    val message: UUID,
    val color: Long,
    val infoText: String,
)
