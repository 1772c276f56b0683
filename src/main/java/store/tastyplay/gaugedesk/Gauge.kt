/*
 * Holds one knitting gauge: the sample's stitch and row counts, its size and weight (decimals kept
 * as strings), the target piece size, the pattern repeat and a shaping plan. From these it derives
 * stitch and row counts, yarn weight and a per-row shaping schedule. The derived values parse the
 * string fields with BigDecimal on each call. read builds a record from JSON and throws unless
 * validate and a size cap both pass. json writes the same fourteen keys that read expects.
 */
package store.tastyplay.gaugedesk

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import org.json.JSONObject

data class Gauge(
    val id: String,
    val name: String,
    val sampleStitches: Int,
    val sampleRows: Int,
    val sampleWidth: String,
    val sampleHeight: String,
    val targetWidth: String,
    val targetHeight: String,
    val repeat: Int,
    val sampleGrams: String,
    val reserve: String,
    val start: Int,
    val end: Int,
    val shapingRows: Int,
) {
    /**
     * Throws IllegalArgumentException from the first require that fails; each decimal string must
     * be accepted by deskNumber and stay within its upper bound.
     */
    fun validate() {
        require(name.isNotBlank() && name.length <= 120)
        require(sampleStitches in 1..2000 && sampleRows in 1..2000 && repeat in 1..100)
        listOf(sampleWidth, sampleHeight).forEach { require(deskNumber(it, true)?.let { n -> n <= BigDecimal(1000) } == true) }
        listOf(targetWidth, targetHeight).forEach { require(deskNumber(it, true)?.let { n -> n <= BigDecimal(10000) } == true) }
        require(deskNumber(sampleGrams)?.let { it <= BigDecimal(100000) } == true)
        require(deskNumber(reserve)?.let { it <= BigDecimal(100) } == true)
        // start may equal end, which gives a schedule of zeros.
        require(start in 1..20000 && end in 1..20000 && shapingRows in 1..1000)
    }

    /**
     * Rounds to a whole number of repeats, with at least one. Example: 48 cm × 22 stitches / (10
     * cm × repeat 4) = 26.4 → 26 repeats × 4 = 104 stitches.
     */
    fun stitches(): Int = (BigDecimal(targetWidth) * sampleStitches.toBigDecimal()).divide(BigDecimal(sampleWidth) * repeat.toBigDecimal(), 0, RoundingMode.HALF_UP).max(BigDecimal.ONE).multiply(repeat.toBigDecimal()).intValueExact()

    /**
     * Example: 60 cm × 30 rows / 10 cm = 180 rows; the result is never below 1.
     */
    fun rows(): Int = (BigDecimal(targetHeight) * sampleRows.toBigDecimal()).divide(BigDecimal(sampleHeight), 0, RoundingMode.HALF_UP).max(BigDecimal.ONE).intValueExact()

    /**
     * Example: 8 g × 48 × 60 / (10 × 10) = 230.4, × (1 + 15/100) = 264.96 → 265.0 g. A sample
     * weight of 0 gives 0.0.
     */
    fun grams(): BigDecimal = (BigDecimal(sampleGrams) * BigDecimal(targetWidth) * BigDecimal(targetHeight)).divide(BigDecimal(sampleWidth) * BigDecimal(sampleHeight), 8, RoundingMode.HALF_UP).multiply(BigDecimal.ONE.add(BigDecimal(reserve).divide(BigDecimal(100)))).setScale(1, RoundingMode.HALF_UP)

    // Spreads the change from start to end evenly over the shaping rows.
    fun schedule(): List<Pair<Int, Int>> {
        // Holding amount as a Long makes it * amount a Long product.
        val amount = abs(end - start).toLong()
        val sign = if (end >= start) 1 else -1
        // Row i gets floor(i·a/n) − floor((i−1)·a/n), so the parts telescope to exactly a.
        // Example: 80→104 over 48 rows gives a = 24: 0 on odd rows and +1 on even rows.
        return (1..shapingRows).map { it to sign * ((it * amount / shapingRows) - ((it - 1) * amount / shapingRows)).toInt() }
    }

    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("sampleStitches", sampleStitches).put("sampleRows", sampleRows).put("sampleWidth", sampleWidth).put("sampleHeight", sampleHeight).put("targetWidth", targetWidth).put("targetHeight", targetHeight).put("repeat", repeat).put("sampleGrams", sampleGrams).put("reserve", reserve).put("start", start).put("end", end).put("shapingRows", shapingRows)

    companion object {
        // getString and getInt throw JSONException on missing or mistyped keys, before any
        // validation runs.
        fun read(j: JSONObject) = Gauge(j.getString("id"), j.getString("name"), j.getInt("sampleStitches"), j.getInt("sampleRows"), j.getString("sampleWidth"), j.getString("sampleHeight"), j.getString("targetWidth"), j.getString("targetHeight"), j.getInt("repeat"), j.getString("sampleGrams"), j.getString("reserve"), j.getInt("start"), j.getInt("end"), j.getInt("shapingRows")).also {
            it.validate()
            // Runs after validate, so the strings that stitches and rows parse have already passed
            // deskNumber.
            require(it.stitches() <= 1_000_000 && it.rows() <= 1_000_000)
        }
    }
}
