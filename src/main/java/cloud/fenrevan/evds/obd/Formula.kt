/*
 * A recursive-descent parser that evaluates the expression while it reads it, so no syntax tree is
 * built. eval makes a fresh instance, sets vars and starts at ternary(). Each method handles one
 * precedence level, calls the next tighter level for its operands, and moves the shared cursor i
 * forward through eat and peek. Because evaluation happens during parsing, every operand is
 * computed, including both branches of a ternary and both sides of || and &&. Bitwise and shift
 * operators first cut their operands to 32-bit ints with int32.
 */
package cloud.fenrevan.evds.obd

/**
 * Small expression evaluator: arithmetic, bitwise, comparisons,
 * logical operators, ternary, named variables and hex literals.
 */
class Formula private constructor(private val src: String) {
    /**
     * Read position in src. It only moves forward, and every level reads and advances the same
     * cursor.
     */
    private var i = 0
    private lateinit var vars: Map<String, Double>

    private fun skip() {
        while (i < src.length && src[i].isWhitespace()) i++
    }

    /**
     * Skips whitespace and then takes op only if it matches exactly at the cursor. Callers must
     * try longer operators first so that a prefix does not match too early.
     */
    private fun eat(op: String): Boolean {
        skip()
        return if (src.startsWith(op, i)) {
            i += op.length; true
        } else false
    }

    private fun peek(op: String): Boolean {
        skip(); return src.startsWith(op, i)
    }

    // ternary := orExpr ('?' ternary ':' ternary)?
    private fun ternary(): Double {
        val cond = or()
        // Right-associative: a ? b : c ? d : e parses as a ? b : (c ? d : e), and both a and b are
        // evaluated before the condition picks one.
        if (eat("?")) {
            val a = ternary()
            if (!eat(":")) throw IllegalArgumentException("expected ':'")
            val b = ternary()
            return if (truthy(cond)) a else b
        }
        return cond
    }

    private fun or(): Double {
        var v = and()
        while (eat("||")) {
            // Returns an operand value, not 1 or 0. For example, 0 || 5 gives 5 and 3 || 5 gives
            // 3.
            val rhs = and(); v = if (truthy(v)) v else rhs
        }
        return v
    }

    private fun and(): Double {
        var v = bitOr()
        while (eat("&&")) {
            // 2 && 3 gives 3 and 0 && 7 gives 0. The right side is still evaluated.
            val rhs = bitOr(); v = if (truthy(v)) rhs else v
        }
        return v
    }

    private fun bitOr(): Double {
        var v = bitXor()
        // The peek stops a single | from taking the first character of ||, which belongs to or().
        while (!peek("||") && eat("|")) v = (int32(v) or int32(bitXor())).toDouble()
        return v
    }

    private fun bitXor(): Double {
        var v = bitAnd()
        while (eat("^")) v = (int32(v) xor int32(bitAnd())).toDouble()
        return v
    }

    private fun bitAnd(): Double {
        var v = equality()
        // As in bitOr, the check leaves && for and().
        while (!peek("&&") && eat("&")) v = (int32(v) and int32(equality())).toDouble()
        return v
    }

    private fun equality(): Double {
        var v = compare()
        while (true) {
            when {
                // === is tried before ==, so no stray = is left behind. NaN never compares equal,
                // even to itself.
                eat("===") || eat("==") -> v = if (v == compare()) 1.0 else 0.0
                eat("!==") || eat("!=") -> v = if (v != compare()) 1.0 else 0.0
                else -> return v
            }
        }
    }

    private fun compare(): Double {
        var v = shift()
        while (true) {
            when {
                eat("<=") -> v = if (v <= shift()) 1.0 else 0.0
                eat(">=") -> v = if (v >= shift()) 1.0 else 0.0
                !peek("<<") && eat("<") -> v = if (v < shift()) 1.0 else 0.0
                !peek(">>") && eat(">") -> v = if (v > shift()) 1.0 else 0.0
                else -> return v
            }
        }
    }

    private fun shift(): Double {
        var v = additive()
        while (true) {
            when {
                // >>> is tried before >>. Masking to an unsigned 32-bit value makes -1 >>> 28
                // equal 15. Shift counts are masked to 0..31, so 1 << 33 gives 2.
                eat(">>>") -> v = ((int32(v).toLong() and 0xFFFFFFFFL) ushr (int32(additive()) and 31)).toDouble()
                eat("<<") -> v = (int32(v) shl (int32(additive()) and 31)).toDouble()
                eat(">>") -> v = (int32(v) shr (int32(additive()) and 31)).toDouble()
                else -> return v
            }
        }
    }

    private fun additive(): Double {
        var v = term()
        while (true) {
            when {
                eat("+") -> v += term()
                eat("-") -> v -= term()
                else -> return v
            }
        }
    }

    private fun term(): Double {
        var v = unary()
        while (true) {
            when {
                eat("*") -> v *= unary()
                // Dividing by zero does not throw: 1/0 gives Infinity and 0/0 gives NaN.
                eat("/") -> v /= unary()
                eat("%") -> v %= unary()
                else -> return v
            }
        }
    }

    private fun unary(): Double = when {
        // Recursion allows stacked prefixes such as --x or !~x.
        eat("-") -> -unary()
        eat("+") -> unary()
        eat("!") -> if (truthy(unary())) 0.0 else 1.0
        eat("~") -> int32(unary()).inv().toDouble()
        else -> primary()
    }

    private fun primary(): Double {
        skip()
        if (eat("(")) {
            val v = ternary()
            if (!eat(")")) throw IllegalArgumentException("expected ')'")
            return v
        }
        // The hex check runs before the decimal one. Letters are consumed freely, so 0xZ or a bare
        // 0x makes toLong throw NumberFormatException, which is an IllegalArgumentException.
        if (src.startsWith("0x", i) || src.startsWith("0X", i)) {
            i += 2
            val s = i
            while (i < src.length && src[i].isLetterOrDigit()) i++
            return src.substring(s, i).toLong(16).toDouble()
        }
        if (i < src.length && (src[i].isDigit() || src[i] == '.')) {
            val s = i
            while (i < src.length && (src[i].isDigit() || src[i] == '.')) i++
            return src.substring(s, i).toDouble()
        }
        // Identifiers are looked up in the supplied variable map
        if (i < src.length && (src[i].isLetter() || src[i] == '_')) {
            val s = i
            while (i < src.length && (src[i].isLetterOrDigit() || src[i] == '_')) i++
            val name = src.substring(s, i)
            // A variable whose name is missing from vars is an error rather than zero.
            return vars[name] ?: throw IllegalArgumentException("unknown name '$name'")
        }
        throw IllegalArgumentException("unexpected '${if (i < src.length) src[i] else "end"}'")
    }

    companion object {
        /** @throws IllegalArgumentException on malformed input or unknown names */
        fun eval(expr: String, vars: Map<String, Double>): Double {
            val f = Formula(expr)
            f.vars = vars
            val v = f.ternary()
            // Trailing whitespace is allowed, but any other leftover text, such as in "1 2", is
            // rejected.
            f.skip()
            if (f.i != f.src.length)
                throw IllegalArgumentException("unexpected '${f.src.substring(f.i)}'")
            return v
        }

        /**
         * NaN counts as false as well as 0.
         */
        private fun truthy(v: Double) = v != 0.0 && !v.isNaN()
        /**
         * NaN and infinities become 0 and fractions truncate toward zero. Going through Long keeps
         * the low 32 bits, so 4294967297.0 becomes 1.
         */
        private fun int32(v: Double): Int =
            if (v.isNaN() || v.isInfinite()) 0 else v.toLong().toInt()
    }
}
