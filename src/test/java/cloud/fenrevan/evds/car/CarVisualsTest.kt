/*
 * Checks CarVisuals.gapColor at its boundaries: null gives DIM, 49.9 gives white, 50.0 gives AMBER
 * and 100.0 gives ROSE.
 */
package cloud.fenrevan.evds.car

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test

class CarVisualsTest {

    @Test
    fun gapColorWarnsFrom50AndAlarmsFrom100() {
        assertEquals(CarVisuals.DIM, CarVisuals.gapColor(null))
        assertEquals(Color.WHITE, CarVisuals.gapColor(49.9))
        assertEquals(CarVisuals.AMBER, CarVisuals.gapColor(50.0))
        assertEquals(CarVisuals.ROSE, CarVisuals.gapColor(100.0))
    }
}
