// Stand-in (a device): the car behind the ELM327 adapter stand-in. Its values can be set; each
// DID's answer is encoded from them, as the car's battery controller would.
package cloud.fenrevan.evds.stubs

import kotlin.math.roundToInt

class SimulatedCar {
    @Volatile var soc = 80.5              // %
    @Volatile var packV = 398.4           // V
    @Volatile var packA = 12.5            // A, positive out of the pack
    @Volatile var maxCellV = 3.412        // V
    @Volatile var maxCellNo = 12
    @Volatile var minCellV = 3.398        // V
    @Volatile var minCellNo = 3
    @Volatile var tempC = 27
    @Volatile var soh = 97.5              // %
    @Volatile var odometerKm = 12_345
    @Volatile var balancing = false
    @Volatile var charging = false
    @Volatile var speedKmh = 0

    /** The data bytes that follow 62 + [did] in a positive answer, or null for an unknown DID. */
    fun answer(did: String): List<Int>? = when (did.uppercase()) {
        // The pack block: soc ×10, pack voltage ×10, highest cell mV and its number, lowest cell
        // mV and its number, cell delta mV, average temperature + 40.
        "0101" -> u16(soc * 10) + u16(packV * 10) + u16(maxCellV * 1000) + maxCellNo +
            u16(minCellV * 1000) + minCellNo + u16((maxCellV - minCellV) * 1000) + (tempC + 40)
        "0102" -> listOf(if (balancing) 0x04 else 0x00)
        "0103" -> listOf(if (charging) 0x01 else 0x00)
        "0105" -> u16(soh * 10)
        // Pack current in 0.1 A around the raw zero point 32000.
        "3401" -> u16(32_000 + packA * 10)
        "B002" -> listOf(odometerKm shr 16 and 0xFF, odometerKm shr 8 and 0xFF, odometerKm and 0xFF)
        "B003" -> listOf(speedKmh)
        else -> null
    }

    private fun u16(v: Double): List<Int> = v.roundToInt().let { listOf(it shr 8 and 0xFF, it and 0xFF) }
}
