/*
 * Holds one request identifier plus the settings for decoding its reply bytes, built from a JSON
 * object by from(), which upper-cases the identifier, defaults bytes and byte_offset to 2 and 0,
 * and turns empty strings and absent numbers into null.
 */
package cloud.fenrevan.evds.obd

import org.json.JSONObject

/** A request DID plus how to decode the reply bytes. */
data class Pid(
    val did: String,
    val bytes: Int = 2,
    val byte_offset: Int = 0,
    val endian: String? = null,
    val formula: String? = null,
    val factor: Double? = null,
    val offset: Double? = null,
    val unit: String? = null,
) {
    companion object {
        /**
         * A missing "did" makes getString throw; factor and offset check has and isNull so an
         * explicit JSON null becomes null rather than failing.
         */
        fun from(o: JSONObject) = Pid(
            did = o.getString("did").uppercase(),
            bytes = o.optInt("bytes", 2),
            byte_offset = o.optInt("byte_offset", 0),
            endian = o.optString("endian").ifEmpty { null },
            formula = o.optString("formula").ifEmpty { null },
            factor = if (o.has("factor") && !o.isNull("factor")) o.getDouble("factor") else null,
            offset = if (o.has("offset") && !o.isNull("offset")) o.getDouble("offset") else null,
            unit = o.optString("unit").ifEmpty { null },
        )
    }
}
