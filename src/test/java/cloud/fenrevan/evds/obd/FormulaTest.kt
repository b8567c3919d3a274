/*
 * Checks Formula.eval, which evaluates an expression against named variables and returns a Double.
 * The tests expect JavaScript's operator precedence, 32-bit integer rules for the bitwise and
 * shift operators, and || and && that return an operand rather than a boolean. An unknown name or
 * unbalanced text is expected to throw IllegalArgumentException.
 */
package cloud.fenrevan.evds.obd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FormulaTest {

    /**
     * Spreads the pairs into the variables map that Formula.eval receives.
     */
    private fun eval(expr: String, vararg vars: Pair<String, Double>) = Formula.eval(expr, mapOf(*vars))

    @Test
    fun operatorsBindAsInJavaScript() {
        assertEquals(14.0, eval("2 + 3 * 4"), 0.0)
        assertEquals(20.0, eval("(2 + 3) * 4"), 0.0)
        // Comparisons give 1.0 for true and 0.0 for false, and + binds before ==.
        assertEquals(1.0, eval("1 + 2 == 3"), 0.0)
        assertEquals(1.0, eval("A * 256 + B > 1000 - 1", "A" to 3.0, "B" to 232.0), 0.0)
        assertEquals(-1.0, eval("-2 + 1"), 0.0)
        assertEquals(0.0, eval("!5"), 0.0)
    }

    @Test
    fun bitwiseAndShiftsWorkOn32Bits() {
        assertEquals(0x0F.toDouble(), eval("A & 0x0F", "A" to 0xAF.toDouble()), 0.0)
        // & binds before ^ and ^ before |, so 3 ^ 1 = 2 and then 5 | 2 = 7.
        assertEquals(7.0, eval("5 | 3 ^ 1"), 0.0)
        // The shift count is taken modulo 32, so 1 << 33 acts as 1 << 1.
        assertEquals(2.0, eval("1 << 33"), 0.0)
        assertEquals(-2.0, eval("-8 >> 2"), 0.0)
        // >>> reads the result as unsigned, so -1 becomes 2^32 - 1.
        assertEquals(4294967295.0, eval("-1 >>> 0"), 0.0)
        assertEquals(-1.0, eval("~0"), 0.0)
        // 4294967297 is 2^32 + 1, which wraps to 1 in 32 bits.
        assertEquals(1.0, eval("4294967297 | 0"), 0.0)
    }

    @Test
    fun ternaryAndLogicalOperatorsReturnOperands() {
        assertEquals(5.0, eval("0 || 5"), 0.0)
        assertEquals(3.0, eval("3 || 5"), 0.0)
        assertEquals(7.0, eval("2 && 7"), 0.0)
        assertEquals(0.0, eval("0 && 7"), 0.0)
        // A > 127 is false, so the nested ternary runs and B = 1 picks 3.
        assertEquals(3.0, eval("A > 127 ? 2 : B ? 3 : 4", "A" to 1.0, "B" to 1.0), 0.0)
        assertEquals(31.0, eval("0x1F"), 0.0)
    }

    @Test
    fun unknownNamesAndTrailingTextAreErrors() {
        assertThrows(IllegalArgumentException::class.java) { eval("A + C", "A" to 1.0) }
        assertThrows(IllegalArgumentException::class.java) { eval("1 + 2 )") }
        assertThrows(IllegalArgumentException::class.java) { eval("(1 + 2") }
        // A ? with no matching : is an error.
        assertThrows(IllegalArgumentException::class.java) { eval("1 ? 2") }
    }
}
