/*
 * Checks KeptFile's capped append and drain. With a 20-byte cap, five appends leave only the
 * newest three lines. readAndClear returns those lines and deletes the file, and a drain with no
 * file returns an empty list. A newline inside an entry is expected to become a space, so each
 * entry stays one line.
 */
package cloud.fenrevan.evds.obd

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class KeptFileTest {

    @Test
    fun overTheSizeCapOnlyTheNewestLinesStayAndDrainingClears() {
        // The temp file is deleted at once so that the first append starts with no file.
        val f = File.createTempFile("kept", ".jsonl").apply { delete() }
        for (i in 1..5) KeptFile.append(f, "line $i", maxBytes = 20, keepLines = 3)
        assertEquals(listOf("line 3", "line 4", "line 5"), KeptFile.readAndClear(f))
        assertFalse(f.exists())
        assertEquals(emptyList<String>(), KeptFile.readAndClear(f))
        KeptFile.append(f, "a\nb", maxBytes = 100, keepLines = 3)
        assertEquals(listOf("a b"), KeptFile.readAndClear(f))
    }
}
