/*
 * Checks Pid.from: the DID is upper-cased, JSON nulls and an empty unit match the constructor
 * defaults, and a missing did throws.
 */
package cloud.fenrevan.evds.obd

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PidTest {

    @Test
    fun fromFillsDefaultsAndTakesJsonNullsAsAbsent() {
        assertEquals(Pid("B002", bytes = 3, factor = 0.1), Pid.from(JSONObject("""{"did":"b002","bytes":3,"factor":0.1,"offset":null,"unit":""}""")))
        assertEquals(Pid("0101"), Pid.from(JSONObject("""{"did":"0101"}""")))
        assertThrows(Exception::class.java) { Pid.from(JSONObject("""{"bytes":2}""")) }
    }
}
