/*
 * An append-only line journal that is cut back to its newest lines once it grows past maxBytes.
 * readAndClear returns the non-blank lines and deletes the file.
 */
package cloud.fenrevan.evds.obd

import java.io.File

/** Size-capped append journal with drain-and-clear.
 *  Best-effort: write failures are swallowed. */
object KeptFile {
    fun append(f: File, line: String, maxBytes: Long, keepLines: Int) {
        runCatching {
            if (f.exists() && f.length() > maxBytes) {
                val kept = f.readLines().filter { it.isNotBlank() }
                    .takeLast(keepLines - 1)
                f.writeText(kept.joinToString("\n", postfix = "\n"))
            }
            // Newlines are flattened so that each entry stays on one line.
            f.appendText(line.replace("\n", " ") + "\n")
        }
    }

    fun readAndClear(f: File): List<String> {
        if (!f.exists()) return emptyList()
        val lines = runCatching { f.readLines().filter { it.isNotBlank() } }
            .getOrDefault(emptyList())
        // The file is deleted even if reading it failed.
        f.delete()
        return lines
    }
}
