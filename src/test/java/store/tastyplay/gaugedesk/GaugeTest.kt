/*
 * Unit tests build Gauge directly from one fixed set of values. They check that json and read
 * round-trip, that read refuses what validation forbids, and the stitch, row, yarn and shaping
 * figures.
 */
package store.tastyplay.gaugedesk

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GaugeTest {
    private val gauge = Gauge("g", "Шарф", 22, 30, "10", "10", "50", "60", 4, "5", "10", 10, 3, 3)

    @Test fun readRefusesWhatValidateForbids() {
        assertEquals(gauge, Gauge.read(gauge.json()))
        listOf(gauge.copy(name = " "), gauge.copy(sampleWidth = "0"), gauge.copy(sampleGrams = "-1"), gauge.copy(repeat = 101), gauge.copy(reserve = "150"),
            gauge.copy(end = 0), gauge.copy(shapingRows = 1001), gauge.copy(sampleStitches = 1000, sampleWidth = "1", targetWidth = "10000", repeat = 1))
            .forEach { assertTrue(it.toString(), runCatching { Gauge.read(it.json()) }.isFailure) }
    }

    @Test fun countsRoundToWholeRepeatsAndNeverFallBelowOne() {
        assertEquals(112, gauge.stitches())
        assertEquals(4, gauge.copy(targetWidth = "0.1").stitches())
        // 30 rows per 10 cm over 60 cm give 180 rows.
        assertEquals(180, gauge.rows())
        assertEquals(1, gauge.copy(targetHeight = "0.01").rows())
        assertEquals(BigDecimal("165.0"), gauge.grams())
    }

    @Test fun scheduleSpreadsTheWholeChange() {
        assertEquals(listOf(1 to -2, 2 to -2, 3 to -3), gauge.schedule())
        // Whatever the row count, the schedule's changes must add up to exactly end minus start,
        // here 104 − 80 = 24.
        assertEquals(24, gauge.copy(start = 80, end = 104, shapingRows = 48).schedule().sumOf { it.second })
    }
}
