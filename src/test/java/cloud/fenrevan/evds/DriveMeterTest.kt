/*
 * Checks DriveMeter's totals over one drive, and its rules for gaps in readings, a change of mode,
 * a long pause and an odometer that goes back, all through timed add calls.
 */
package cloud.fenrevan.evds

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class DriveMeterTest {

    @Test
    fun aDriveCountsEnergyDistanceAndSocUsed() {
        val m = DriveMeter()
        // 10 minutes at 15 kW out with 1 kW of regen every other tick, 10 km, 80 % down to 78 %.
        for (i in 0..20) m.add(i * 30_000L, if (i % 2 == 0) 15.0 else -1.0, false, 100.0 + i * 0.5, 80.0 - i * 0.1, i.toDouble())
        val s = m.snapshot()
        assertEquals(DriveMeter.Mode.DRIVE, s.mode)
        assertEquals(15.0 * 10 / 2 / 60, s.outKwh, 1e-9)   // the first tick adds nothing: 10 ticks at 15 kW
        assertEquals(1.0 * 10 / 2 / 60, s.inKwh, 1e-9)
        assertEquals(1.0, s.coverage!!, 0.0)
        assertEquals(10.0, s.km!!, 0.0)
        assertEquals((s.outKwh - s.inKwh) * 1000 / 10, s.whPerKm!!, 1e-9)
        // 10 km over the 2 % of charge used (80 down to 78) gives 5 km per percent.
        assertEquals(5.0, s.kmPerPct!!, 1e-9)
        assertEquals(15.0, s.peakKw, 0.0)
        // The sixth argument runs from 0 to 20, so the widest gap seen is 20.
        assertEquals(20.0, s.widestGapMv!!, 0.0)
    }

    @Test
    fun gapsAreNotEnergyAndANewModeOrLongGapStartsOver() {
        val m = DriveMeter(newAfterMs = 15 * 60_000L)
        m.add(0, 10.0, false, 100.0, 80.0)
        m.add(30_000, 10.0, false, 100.2, 80.0)
        m.add(120_000, 10.0, false, 100.9, 80.0)   // 90 s without a reading
        // The 90 s between 30,000 and 120,000 is not counted, so only the first 30 s is covered.
        // Energy is then unknown and Wh/km stays null.
        assertEquals(30_000L, m.snapshot().coveredMs)
        assertFalse(m.snapshot().energyKnown)
        assertNull(m.snapshot().whPerKm)

        m.add(150_000, -11.0, true, 100.9, 80.0)
        assertEquals(DriveMeter.Mode.CHARGE, m.snapshot().mode)
        assertEquals(150_000L, m.snapshot().startedAt)
        m.add(150_000 + 16 * 60_000L, -11.0, true, 100.9, 90.0)
        // The gap of 16 minutes exceeds newAfterMs of 15 minutes, so the charge starts over at
        // this reading.
        assertEquals(150_000L + 16 * 60_000L, m.snapshot().startedAt)
        m.add(150_000 + 17 * 60_000L, -11.0, true, 90.0, 91.0)
        assertNull(m.snapshot().km)   // an odometer that went back
    }
}
