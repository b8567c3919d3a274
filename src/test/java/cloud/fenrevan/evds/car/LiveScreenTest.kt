/*
 * Checks LiveScreen's static helpers. status shows the summary for a fresh connected reading. It
 * shows a waiting message in seconds at 119 s and in whole minutes at 150 s, and "Not connected"
 * whatever the age once connected is false. An "at" of 0 gives Long.MAX_VALUE from ageSeconds, and
 * fmt rounds to the given decimals, appends the unit and shows "—" for null.
 */
package cloud.fenrevan.evds.car

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class LiveScreenTest {

    /**
     * Stamps "at" ageS seconds in the past so that status sees a reading of that age.
     */
    private fun reading(connected: Boolean, ageS: Long) =
        JSONObject().put("connected", connected).put("at", System.currentTimeMillis() - ageS * 1000).put("summary", "80%")

    @Test
    fun statusSaysHowLongAStaleReadingHasWaited() {
        assertEquals("80%", LiveScreen.status(reading(true, 2)))
        assertEquals("Waiting for the phone · 119s", LiveScreen.status(reading(true, 119)))
        assertEquals("Waiting for the phone · 2 min", LiveScreen.status(reading(true, 150)))
        assertEquals("Not connected", LiveScreen.status(reading(false, 150)))
        assertEquals(Long.MAX_VALUE, LiveScreen.ageSeconds(JSONObject().put("at", 0)))
    }

    @Test
    fun fmtRoundsAndMarksWhatIsMissing() {
        // 2.5 with no decimals becomes "3", so halves round up here.
        assertEquals("3", LiveScreen.fmt(2.5, 0))
        assertEquals("3.5 V", LiveScreen.fmt(3.456, 1, "V"))
        assertEquals("—", LiveScreen.fmt(null, 1, "V"))
    }
}
