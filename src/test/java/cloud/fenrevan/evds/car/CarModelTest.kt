/*
 * Checks CarModel against fixed inputs: its readings from a signal map, the cell figures, the
 * drive panel's caveats and the text of the live lines. The tests share one JSON reading. drive()
 * builds a DriveMeter.Snapshot with a chosen elapsed time, coverage, distance and charge used.
 */
package cloud.fenrevan.evds.car

import cloud.fenrevan.evds.DriveMeter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class CarModelTest {

    /**
     * maxCellNo 12.7 reads back as 12, and minCellNo 0 reads back as null. spreadMv is absent
     * here, and the last test changes this object with put.
     */
    private val reading = JSONObject("""{"soc":80.5,"packV":398.4,"packA":-30.2,"powerKw":-12.0,"tempC":27,
        "maxCellV":3.412,"maxCellNo":12.7,"minCellV":3.398,"minCellNo":0,"balancing":true,"chemistry":"LFP"}""")

    /**
     * A null odoKm or socUsed leaves both ends of that pair null. Otherwise the odometer runs from
     * 100 km and charge falls from 80 by socUsed. Covered time is either all of elapsedMs or none.
     */
    private fun drive(elapsedMs: Long, covered: Boolean, odoKm: Double?, socUsed: Double?) = DriveMeter.Snapshot(
        DriveMeter.Mode.DRIVE, 0, elapsedMs, 1.0, 0.0, if (covered) elapsedMs else 0, odoKm?.let { 100.0 },
        odoKm?.let { 100.0 + it }, socUsed?.let { 80.0 }, socUsed?.let { 80.0 - it }, 30.0)

    @Test
    fun readingsComeFromTheSignalMap() {
        val r = CarModel.readings(reading)
        assertEquals(80.5, r.soc)
        assertEquals(12, r.maxCellNo)
        assertNull(r.minCellNo)
        assertNull(r.spreadMv)
        assertEquals("LFP", r.chemistry)
        assertNull(CarModel.readings(JSONObject().put("chemistry", JSONObject.NULL)).chemistry)
        // A charging value that is not a boolean reads as false, not null.
        assertFalse(CarModel.readings(JSONObject().put("charging", "sometimes")).charging!!)
    }

    @Test
    fun cellsGapWidestAndCutoff() {
        val r = CarModel.readings(reading)
        val charge = CarModel.cells(r, withCutoff = true, widestGapMv = 9.0)
        // With no spreadMv the gap comes from the cells: 3.412 V minus 3.398 V is 14 mV, which is
        // wider than the 9 mV passed in.
        assertEquals(14.0, charge.gapMv!!, 1e-9)
        assertEquals(14.0, charge.widestGapMv!!, 1e-9)
        assertEquals(238.0, charge.toCutoffMv!!, 1e-9)
        // A given spreadMv of 20 replaces the cell difference, and the widest gap keeps the larger
        // figure passed in, 31.
        val drive = CarModel.cells(r.copy(spreadMv = 20.0), withCutoff = false, widestGapMv = 31.0)
        assertEquals(20.0, drive.gapMv!!, 0.0)
        assertEquals(31.0, drive.widestGapMv!!, 0.0)
        assertNull(drive.toCutoffMv)
        // Without a widestGapMv argument the widest gap is null.
        assertNull(CarModel.cells(r, withCutoff = false).widestGapMv)
    }

    @Test
    fun theDrivePanelsCaveatsComeInOrder() {
        val r = CarModel.Readings()
        // With neither an odometer nor covered time, 60 s reports the missing odometer, while 120
        // s first reports missing current.
        assertEquals(CarModel.NEEDS_ODOMETER, CarModel.drive(r, drive(60_000, false, null, null)).whPerKmWhy)
        assertEquals(CarModel.NEEDS_CURRENT, CarModel.drive(r, drive(120_000, false, null, null)).whPerKmWhy)
        assertEquals(CarModel.AFTER_FIRST_KM, CarModel.drive(r, drive(120_000, true, 0.5, null)).whPerKmWhy)
        assertEquals(CarModel.AFTER_FIRST_KM, CarModel.drive(r, drive(120_000, true, 0.5, null)).kmPerPctWhy)
        // Covered time and 5 km are enough for Wh/km, but with no charge figures km per percent
        // still needs SOC. 0.5 % used then waits for a full percent.
        assertEquals(CarModel.NEEDS_SOC, CarModel.drive(r, drive(120_000, true, 5.0, null)).kmPerPctWhy)
        assertEquals(CarModel.AFTER_ONE_PCT, CarModel.drive(r, drive(120_000, true, 5.0, 0.5)).kmPerPctWhy)
        val known = CarModel.drive(r, drive(120_000, true, 5.0, 2.0))
        assertNull(known.whPerKmWhy)
        // 1.0 kWh over 5 km gives 200 Wh/km, and 5 km over 2 % gives 2.5 km per percent.
        assertEquals(200.0, known.whPerKm!!, 1e-9)
        assertEquals(2.5, known.kmPerPct!!, 1e-9)
    }

    @Test
    fun liveLinesWhileChargingAndWhileDriving() {
        val charging = CarModel.live(CarModel.readings(reading.put("charging", true)), null)
        assertEquals("#12 3.412 V · 3.398 V", charging.cells.text)
        // packA of -30.2 shows as 30.2 A flowing in while charging, accented as charge.
        assertEquals("80.5 % · 30.2 A in", charging.soc.text)
        assertEquals(listOf("30.2 A in" to CarModel.Accent.CHARGE), charging.soc.accents)
        assertEquals("398.4 V · 27 °C · balancing", charging.pack.text)
        // powerKw of -12 shows as 12 kW in.
        assertEquals(12.0, charging.charge.kwIn!!, 0.0)

        val r = CarModel.readings(reading.put("charging", false).put("powerKw", 21.0).put("balancing", false))
        val driving = CarModel.live(r, drive(120_000, true, 5.0, 2.0))
        // The left figure is the drive's starting 80 % from the snapshot, and the right is the
        // reading's current 80.5 %.
        assertEquals("80.0 → 80.5 % · 2.5 km/% · 5.0 km", driving.soc.text)
        assertEquals("21.0 kW · 398.4 V · 27 °C", driving.pack.text)
        // When not charging, the pack line leads with power, accented as drive.
        assertEquals(listOf("21.0 kW" to CarModel.Accent.DRIVE), driving.pack.accents)
    }
}
