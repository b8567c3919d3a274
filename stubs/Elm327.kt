// Stand-in (a device): an ELM327 OBD-II adapter with a SimulatedCar behind it, on CAN. It takes
// the text of commands ended by CR and answers as an ELM327 does, each answer ending with the '>'
// prompt: AT commands answer OK (ATZ with its version line); ATE, ATS, ATH and ATL set echo,
// spaces, headers and linefeeds; ATSH sets the request header; ATCRA is taken. A service 22
// request answers 62 + DID + the car's bytes, in ISO-TP frames; an unknown DID gets 7F 22 31.
// Elm327Server puts it on TCP (Wi-Fi adapters), BleElm327 behind Bluetooth LE.
package cloud.fenrevan.evds.stubs

class Elm327(val car: SimulatedCar = SimulatedCar()) {
    private var echo = true
    private var spaces = true
    private var headers = false
    private var linefeeds = false
    private var header = "7DF"
    private val pending = StringBuilder()

    /** Takes what arrived; returns the adapter's answers to the commands it completed. */
    @Synchronized
    fun receive(text: String): String {
        val out = StringBuilder()
        for (ch in text) {
            when (ch) {
                '\r' -> { out.append(answer(pending.toString())); pending.setLength(0) }
                '\n' -> Unit
                else -> pending.append(ch)
            }
        }
        return out.toString()
    }

    private fun answer(raw: String): String {
        val cmd = raw.replace(" ", "").uppercase()
        val lines = if (cmd.startsWith("AT")) at(cmd.substring(2)) else obd(cmd)
        val eol = if (linefeeds) "\r\n" else "\r"
        return (if (echo) raw + eol else "") + lines.joinToString(eol) + eol + eol + ">"
    }

    private fun at(c: String): List<String> {
        val on = c.endsWith("1")
        when {
            c == "Z" -> { echo = true; spaces = true; headers = false; linefeeds = false; header = "7DF"; return listOf("", VERSION) }
            c == "I" -> return listOf(VERSION)
            c.startsWith("SH") -> header = c.substring(2)
            c == "E0" || c == "E1" -> echo = on
            c == "S0" || c == "S1" -> spaces = on
            c == "H0" || c == "H1" -> headers = on
            c == "L0" || c == "L1" -> linefeeds = on
        }
        return listOf("OK")
    }

    private fun obd(cmd: String): List<String> {
        if (cmd.isEmpty() || !cmd.matches(Regex("[0-9A-F]+")) || cmd.length % 2 != 0) return listOf("?")
        if (!cmd.startsWith("22") || cmd.length != 6) return listOf("NO DATA")
        val did = cmd.substring(2)
        val data = car.answer(did)
        val message = if (data == null) listOf(0x7F, 0x22, 0x31)
        else listOf(0x62, did.substring(0, 2).toInt(16), did.substring(2).toInt(16)) + data
        return frames(message)
    }

    /** The message as the ELM327 shows its CAN frames: a single frame, or first and consecutive frames. */
    private fun frames(message: List<Int>): List<String> {
        val from = if (header == "7DF") "7E8" else "%03X".format(header.toInt(16) + 8)
        val sep = if (spaces) " " else ""
        fun hex(bytes: List<Int>) = bytes.joinToString(sep) { "%02X".format(it) }
        fun line(pci: List<Int>, bytes: List<Int>) = if (headers) from + sep + hex(pci + bytes) else hex(bytes)
        if (message.size <= 7) return listOf(line(listOf(message.size), message))
        val out = mutableListOf<String>()
        if (!headers) out.add("%03X".format(message.size))
        out.add((if (headers) "" else "0:$sep") +
            line(listOf(0x10 or (message.size shr 8), message.size and 0xFF), message.take(6)))
        message.drop(6).chunked(7).forEachIndexed { i, part ->
            val n = (i + 1) and 0xF
            val padded = part + List(7 - part.size) { 0xAA }
            out.add((if (headers) "" else "%X:".format(n) + sep) + line(listOf(0x20 or n), padded))
        }
        return out
    }

    companion object {
        const val VERSION = "ELM327 v1.5"
    }
}
