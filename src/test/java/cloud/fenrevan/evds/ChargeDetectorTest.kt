/*
 * Pins ChargeDetector.step against timed sequences. A non-null second argument settles the answer
 * on its own. Without it, negative power must hold for 90 s before charging is reported.
 */
package cloud.fenrevan.evds

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChargeDetectorTest {

    @Test
    fun theCarsOwnFlagDecides() {
        val d = ChargeDetector()
        assertTrue(d.step(0, true, 20.0, 50.0))
        assertFalse(d.step(1_000, false, -20.0, 0.0))
    }

    @Test
    fun negativePowerStandingStillChargesAfter90sAndMovementOr30sWithoutEndIt() {
        val d = ChargeDetector()
        assertFalse(d.step(0, null, -7.0, null))
        assertFalse(d.step(89_999, null, -7.0, 0.0))
        assertTrue(d.step(90_000, null, -7.0, 0.0))
        assertFalse(d.step(91_000, null, -7.0, 12.0))

        // The count restarts here, so charging returns at 190,000. A null power reading then
        // neither ends it nor resets it, and it ends 30 s after the first non-negative reading at
        // 200,000.
        assertFalse(d.step(100_000, null, -7.0, 0.0))
        assertTrue(d.step(190_000, null, -7.0, 0.0))
        assertTrue(d.step(200_000, null, 0.0, 0.0))
        assertTrue(d.step(229_999, null, null, 0.0))
        assertFalse(d.step(230_000, null, 0.0, 0.0))
    }
}
