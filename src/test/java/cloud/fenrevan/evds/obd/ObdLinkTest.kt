/*
 * Drives ObdLink directly with an Answering transport. That transport records each write and feeds
 * a scripted reply for known commands back through ObdLink.onIncoming, after a delay on its own
 * scheduler thread. The tests cover a query returning text up to the ">" prompt, and a timed-out
 * query that leaves a prompt owed which the next query must pass over. They also check how header
 * and receive-filter commands are counted and restored depending on the external flag.
 * ObdLink.close() runs after each test because the link is shared.
 */
package cloud.fenrevan.evds.obd

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObdLinkTest {

    /** A link whose adapter answers each command with the given text after the given delay. */
    private class Answering(private val answers: Map<String, Pair<Long, String>>) : ObdLink.Transport {
        override val kind = "wifi"
        override val label = "test"
        val written = CopyOnWriteArrayList<String>()
        private val later = Executors.newSingleThreadScheduledExecutor()
        override fun write(text: String) {
            written.add(text)
            // The command is trimmed so its "\r" ending does not spoil the lookup; an unknown
            // command gets no answer.
            answers[text.trim()]?.let { (delayMs, answer) -> later.schedule({ ObdLink.onIncoming(answer) }, delayMs, TimeUnit.MILLISECONDS) }
        }
        /**
         * shutdownNow drops any replies that are still scheduled.
         */
        override fun close() { later.shutdownNow() }
    }

    @After
    fun close() = ObdLink.close()

    @Test
    fun aQueryGetsTheReplyUpToThePrompt() {
        ObdLink.attach(Answering(mapOf("010C" to (0L to "41 0C 1A F8\r\r>"))))
        // The reply is cut at the prompt, and the "\r\r>" ending is left out.
        assertEquals("41 0C 1A F8", ObdLink.query("010C", 1_000))
    }

    @Test
    fun aTimedOutQueryGivesThePartialReplyAndTheNextDrainsTheOwedPrompt() {
        ObdLink.attach(Answering(mapOf("0100" to (0L to "SEARCHING..."), "ATI" to (300L to "ELM327 v1.5\r\r>"))))
        // Within 100 ms only "SEARCHING..." has arrived, so that partial text is returned.
        assertEquals("SEARCHING...", ObdLink.query("0100", 100))
        // The rest of the first answer comes late, before the second command's own answer.
        Executors.newSingleThreadScheduledExecutor().schedule({ ObdLink.onIncoming("\r41 00 BE 3F\r\r>") }, 150, TimeUnit.MILLISECONDS)
        // The rest of the first answer arrives at 150 ms and ATI's answer at 300 ms, so this query
        // must skip the stale "41 00" text and its prompt.
        assertEquals("ELM327 v1.5", ObdLink.query("ATI", 1_000))
    }

    @Test
    fun externalCommandsAreCountedAndTheirHeaderRestoredButInternalOnesNot() {
        // Both spaced and unspaced forms are answered, because the restore writes the unspaced
        // form.
        val adapter = Answering(listOf("AT SH 7E4", "ATSH7E4", "ATCRA7EC", "ATSH7E0", "ATCRA7E8").associateWith { 0L to "OK\r\r>" })
        ObdLink.attach(adapter)
        val before = ObdLink.externalCommandsWithin(60_000)
        ObdLink.query("AT SH 7E4", 1_000)
        ObdLink.query("ATCRA7EC", 1_000)
        // Commands with external = false are neither counted nor remembered as the page's header
        // or filter.
        ObdLink.query("ATSH7E0", 1_000, external = false)
        ObdLink.query("ATCRA7E8", 1_000, external = false)
        assertEquals(before + 2, ObdLink.externalCommandsWithin(60_000))
        // The spaced "AT SH 7E4" is still recorded as header 7E4.
        assertEquals("7E4", ObdLink.pageHeader)
        assertEquals("7EC", ObdLink.pageRxFilter)

        adapter.written.clear()
        ObdLink.restorePageHeader()
        // The restore writes the remembered header and then the filter, each ended by "\r", and
        // these writes do not raise the external count.
        assertEquals(listOf("ATSH7E4\r", "ATCRA7EC\r"), adapter.written)
        assertEquals(before + 2, ObdLink.externalCommandsWithin(60_000))
    }
}
