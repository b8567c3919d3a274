/*
 * Pins Decode's handling of raw ELM327 replies. payload strips echo lines, frame indices, CAN
 * headers and the positive-answer bytes to leave hex data, and returns null for a negative answer.
 * parse turns that hex into a pair of numbers using a Pid's offset, endianness, formula or factor.
 * reading adds per-field plausibility checks, soc picks between two sources, and the sanitizers
 * and isBalancing work on numbers that are already decoded.
 */
package cloud.fenrevan.evds.obd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DecodeTest {

    @Test
    fun payloadJoinsSpacedCanAndConsecutiveFramesButNotANegativeAnswer() {
        // In "62 01 05 03 CF", 62 and the DID 01 05 are dropped, leaving "03CF"; the echoed
        // "220105" line is skipped.
        assertEquals("03CF", Decode.payload("220105\r62 01 05 03 CF", "0105"))
        assertEquals("03250F900D540C0D460300",
            Decode.payload("010\r0: 62 01 01 03 25 0F\r1: 90 0D 54 0C 0D 46 03\r2: 00", "0101"))
        // Lines led by the 7EC header and the frame bytes "10 10" and "21" yield the same data as
        // the indexed "0:" and "1:" form.
        assertEquals("03250F900D540C0D4603",
            Decode.payload("7EC 10 10 62 01 01 03 25 0F\r7EC 21 90 0D 54 0C 0D 46 03", "0101"))
        assertEquals("03250F900D540C0D4603", Decode.payload("62 01 01 03 25 0F\r21 90 0D 54 0C 0D 46 03", "0101"))
        // A reply starting 7F is a negative answer and gives null.
        assertNull(Decode.payload("220101\r7F 22 31", "0101"))
    }

    @Test
    fun parseTakesTheOffsetEndianFormulaFactorOrDefaultScale() {
        // byte_offset 2 skips AABB, and little-endian 34 12 reads as 0x1234 = 4660; with factor 1
        // both values of the pair are 4660.
        assertEquals(4660.0 to 4660.0, Decode.parse("AABB3412", Pid("X", byte_offset = 2, endian = "little", factor = 1.0)))
        // 0x35 = 53, and the formula applies multiplication first: 53 - 66 = -13.
        assertEquals(-13.0, Decode.parse("35", Pid("X", bytes = 1, formula = "A - 40 * 1.65"))!!.second, 1e-9)
        // 0x64 = 100, so 100 × 0.5 - 40 = 10.
        assertEquals(10.0, Decode.parse("64", Pid("X", bytes = 1, factor = 0.5, offset = -40.0))!!.second, 0.0)
        // A formula that fails falls back to the factor; one that divides by zero gives nothing.
        assertEquals(200.0, Decode.parse("64", Pid("X", bytes = 1, formula = "Z", factor = 2.0))!!.second, 0.0)
        assertNull(Decode.parse("00", Pid("X", bytes = 1, formula = "1 / A")))
        // 0x03CF = 975, which becomes 97.5 with a "%" unit and 9.75 without one.
        assertEquals(97.5, Decode.parse("03CF", Pid("X", unit = "%"))!!.second, 0.0)
        assertEquals(9.75, Decode.parse("03CF", Pid("X"))!!.second, 0.0)
        // A one-byte Pid with no factor keeps 0x1B as 27.
        assertEquals(27.0, Decode.parse("1B", Pid("X", bytes = 1))!!.second, 0.0)
        // One byte is too short for the default two-byte Pid, so parse gives null.
        assertNull(Decode.parse("03", Pid("X")))
    }

    @Test
    fun fieldReadingsKeepOnlyPlausibleValues() {
        // Wraps data in a positive reply for the Pid's DID. The last argument, 96, is the bound
        // max_cell_id is checked against: 0x60 = 96 passes and 0x61 = 97 gives null.
        fun read(field: String, pid: Pid, data: String) = Decode.reading(field, pid, "62 ${pid.did} $data", 96)
        assertEquals(12.5, read("pack_current", Pid("3401", factor = 5.0), "7D 7D"))
        assertEquals(-10.0, read("pack_current", Pid("3401"), "0C 1C"))
        assertEquals(-27.5, read("pack_current", Pid("0200", factor = 0.1, offset = -1000.0), "25 FD"))
        assertNull(read("pack_current", Pid("0200", factor = 1.0), "27 11"))
        // 0x0160 = 352 and 0x0DC0 = 3520 are both expected to give 352 V under factors 0.1, 1 and
        // 10, while 0x005A with factor 0.1 is rejected.
        assertEquals(352.0, read("pack_voltage", Pid("0201", factor = 0.1), "01 60"))
        assertEquals(352.0, read("pack_voltage", Pid("0201", factor = 1.0), "0D C0"))
        assertEquals(352.0, read("pack_voltage", Pid("0201", factor = 10.0), "0D C0"))
        assertNull(read("pack_voltage", Pid("0201", factor = 0.1), "00 5A"))
        assertEquals(96.0, read("max_cell_id", Pid("0202", bytes = 1), "60"))
        assertNull(read("max_cell_id", Pid("0202", bytes = 1), "61"))
        assertNull(read("min_cell_v", Pid("0203", factor = 1.0), "05 DC"))
        // 0x003039 = 12345 km is kept, and 0x1E8480 = 2,000,000 is rejected.
        assertEquals(12345.0, read("odometer", Pid("B002", bytes = 3), "00 30 39"))
        assertNull(read("odometer", Pid("B002", bytes = 3), "1E 84 80"))
        // Balancing keeps the first raw byte, 0x14, and ignores the factor.
        assertEquals(0x14.toDouble(), read("balancing", Pid("0102", factor = 9.0), "14 FF"))
    }

    @Test
    fun socFallsBackToTheVecuOnlyForTheAmbiguousRaw100() {
        val bms = Pid("0101", unit = "%")
        val vecu = Pid("0110", bytes = 1)
        // The BMS raw value 0x0325 = 805 gives 80.5 %.
        assertEquals(80.5, Decode.soc(bms, "62 01 01 03 25", vecu, "62 01 10 4F"))
        // Only a BMS raw of 0x0064 = 100 switches to the VECU byte, here 0x4F = 79.
        assertEquals(79.0, Decode.soc(bms, "62 01 01 00 64", vecu, "62 01 10 4F"))
        assertNull(Decode.soc(bms, "62 01 01 00 00", vecu, "62 01 10 4F"))
        // A zero VECU byte gives null when the fallback is needed.
        assertNull(Decode.soc(bms, "62 01 01 00 64", vecu, "62 01 10 00"))
    }

    @Test
    fun sanitizersBringReadingsIntoPercent() {
        // A reading of 8.05 with raw 805 becomes 80.5, and 988 becomes 98.8; results outside 0–100
        // are clamped.
        assertEquals(80.5, Decode.sanitizeSoc(8.05, 805.0), 0.0)
        assertEquals(100.0, Decode.sanitizeSoc(104.0, 104.0), 0.0)
        assertEquals(98.8, Decode.sanitizeSoc(988.0, 988.0), 0.0)
        assertEquals(0.0, Decode.sanitizeSoc(-3.0, null), 0.0)
        assertEquals(100.0, Decode.sanitizeSoc(2000.0, null), 0.0)
        // SoH is clamped at 100, 985 is scaled to 98.5, and NaN becomes 0.
        assertEquals(100.0, Decode.sanitizeSoh(150.0), 0.0)
        assertEquals(98.5, Decode.sanitizeSoh(985.0), 0.0)
        assertEquals(0.0, Decode.sanitizeSoh(Double.NaN), 0.0)
    }

    @Test
    fun balancingReadsBit1WithBit4SetElseBit2() {
        // 0x12 has bit 4 set, so bit 1 decides (set); 0x14 has bit 4 but not bit 1. 0x04 lacks bit
        // 4, so bit 2 decides (set); 0x02 has neither.
        assertTrue(Decode.isBalancing(0x12))
        assertFalse(Decode.isBalancing(0x14))
        assertTrue(Decode.isBalancing(0x04))
        assertFalse(Decode.isBalancing(0x02))
    }
}
