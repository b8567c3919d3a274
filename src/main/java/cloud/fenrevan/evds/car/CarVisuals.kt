/*
 * Draws all car-screen artwork into bitmaps at runtime and wraps most of it as CarIcons. The
 * private icon helper allocates an ARGB bitmap, optionally paints a rounded dark ground, runs a
 * drawing lambda with the canvas and its float size, and wraps the result; tabIcon, rowIcon and
 * panel all go through it. glyph draws each Glyph in coordinates proportional to the canvas, so
 * one shape serves any size. panel combines text with a log-scale gauge, while trend returns a
 * plain Bitmap chart that iconOf can wrap. Paints are built fresh for each draw, and only the
 * palette constants are shared.
 */
package cloud.fenrevan.evds.car

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.car.app.model.CarIcon
import androidx.core.graphics.drawable.IconCompat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ln

/**
 * All bitmap art for the car UI, drawn at runtime with Android graphics.
 */
object CarVisuals {

    /**
     * Each constant selects one drawing branch in glyph, which has a branch for every value.
     */
    enum class Glyph { DRIVE, CHARGE, CELLS, PACK, HISTORY }

    // ---- Palette ---------------------------------------------------------
    val CYAN = Color.parseColor("#00E5FF")
    /**
     * Public colors are for callers to pass as kickerColor, footColor or trend color; gapColor
     * also uses AMBER and ROSE.
     */
    val EMERALD = Color.parseColor("#10B981")
    val AMBER = Color.parseColor("#F59E0B")
    val ROSE = Color.parseColor("#F43F5E")
    val BLUE = Color.parseColor("#60A5FA")
    val VIOLET = Color.parseColor("#A78BFA")
    val DIM = Color.parseColor("#94A3B8")
    /**
     * GROUND is the backdrop of icons and trend charts; TRACK is the empty gauge groove.
     */
    private val GROUND = Color.parseColor("#0D121F")
    private val TRACK = Color.parseColor("#1C253D")

    /**
     * Each call returns a new Paint, so a caller may change it, as trend does with textAlign,
     * without affecting other drawing.
     */
    private fun paint(size: Float, color: Int, bold: Boolean = true,
                      align: Paint.Align = Paint.Align.LEFT) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        textAlign = align
        typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    private fun stroke(color: Int, w: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = w
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * The corner radius is 22% of the width, e.g. 96 px gives 21.12 and 512 px gives 112.64.
     */
    private fun icon(w: Int, h: Int, ground: Boolean = true, draw: (Canvas, Float, Float) -> Unit): CarIcon {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        if (ground) {
            val r = w * 0.22f
            c.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), r, r, fill(GROUND))
        }
        draw(c, w.toFloat(), h.toFloat())
        return CarIcon.Builder(IconCompat.createWithBitmap(bmp)).build()
    }

    /**
     * Positions and stroke widths are fractions of w and h, so a glyph keeps its proportions at 96
     * px or any other size.
     */
    private fun glyph(c: Canvas, g: Glyph, w: Float, h: Float, color: Int) {
        when (g) {
            Glyph.DRIVE -> { // speedometer
                // The arc's oval reaches below the canvas (h * 1.33). Angles run clockwise from 3
                // o'clock, so 200° to 340° is a dial across the top, centred on 270°.
                c.drawArc(RectF(w * 0.125f, h * 0.21f, w * 0.875f, h * 1.33f), 200f, 140f, false, stroke(color, w * 0.073f))
                // The needle starts at the hub drawn next and points to the upper right.
                c.drawLine(w / 2, h * 0.72f, w * 0.72f, h * 0.38f, stroke(color, w * 0.073f))
                c.drawCircle(w / 2, h * 0.72f, w * 0.0625f, fill(color))
            }
            Glyph.CHARGE -> { // lightning bolt
                val bolt = Path().apply {
                    moveTo(w * 0.58f, h * 0.08f)
                    lineTo(w * 0.24f, h * 0.56f)
                    lineTo(w * 0.50f, h * 0.56f)
                    lineTo(w * 0.42f, h * 0.92f)
                    lineTo(w * 0.78f, h * 0.42f)
                    lineTo(w * 0.52f, h * 0.42f)
                    close()
                }
                c.drawPath(bolt, fill(color))
            }
            Glyph.CELLS -> { // cell grid
                // u maps a 96-unit layout: 20-unit squares at a 26-unit pitch span 12 to 84,
                // leaving equal 12-unit margins.
                val u = w / 96f
                for (r in 0 until 3) {
                    for (cc in 0 until 3) {
                        c.drawRoundRect(
                            RectF((12 + cc * 26) * u, (12 + r * 26) * u, (32 + cc * 26) * u, (32 + r * 26) * u),
                            5 * u, 5 * u, fill(color),
                        )
                    }
                }
            }
            Glyph.PACK -> { // battery pack
                // The outline is the battery body, the next rect its terminal, and the last a
                // partial fill inside it.
                c.drawRoundRect(RectF(w * 0.12f, h * 0.3f, w * 0.8f, h * 0.7f), w * 0.08f, w * 0.08f, stroke(color, w * 0.07f))
                c.drawRect(w * 0.82f, h * 0.42f, w * 0.9f, h * 0.58f, fill(color))
                c.drawRect(w * 0.22f, h * 0.4f, w * 0.52f, h * 0.6f, fill(color))
            }
            Glyph.HISTORY -> { // trend line
                c.drawLine(w * 0.14f, h * 0.84f, w * 0.88f, h * 0.84f, stroke(color, w * 0.07f))
                c.drawPath(Path().apply {
                    moveTo(w * 0.16f, h * 0.66f)
                    lineTo(w * 0.38f, h * 0.44f)
                    lineTo(w * 0.56f, h * 0.58f)
                    lineTo(w * 0.84f, h * 0.20f)
                }, stroke(color, w * 0.07f))
            }
        }
    }

    /** Tab bar icon: white glyph without background. */
    fun tabIcon(g: Glyph): CarIcon = icon(96, 96, ground = false) { c, w, h -> glyph(c, g, w, h, Color.WHITE) }

    /** List-row icon with a fixed color. */
    fun rowIcon(g: Glyph, color: Int): CarIcon =
        icon(96, 96) { c, w, h ->
            // Inset glyphs a little so they don't touch row edges.
            c.save()
            // Scaling about the centre by 0.7 maps 0..96 px to 14.4..81.6 px; save/restore keeps
            // the scale from leaking past this glyph.
            c.scale(0.7f, 0.7f, w / 2f, h / 2f)
            glyph(c, g, w, h, color)
            c.restore()
        }

    /**
     * Under 50 is white, 50 up to 100 is AMBER, and 100 or more is ROSE; e.g. 75 gives AMBER, and
     * null gives DIM.
     */
    fun gapColor(gap: Double?): Int = when {
        gap == null -> DIM
        gap >= 100 -> ROSE
        gap >= 50 -> AMBER
        else -> Color.WHITE
    }

    /**
     * Log-scale gap gauge (3..220 mV) with an optional marker for the widest gap.
     */
    private fun gauge(c: Canvas, x: Float, y: Float, w: Float, gap: Double?, widest: Double?) {
        // pos clamps v to 3..220, then places it on a log scale: 3 maps to x, 220 to x + w, and 20
        // to about 44% of w.
        val minLog = ln(3.0)
        val maxLog = ln(220.0)
        fun pos(v: Double) = x + w * ((ln(v.coerceIn(3.0, 220.0)) - minLog) / (maxLog - minLog)).toFloat()
        // A radius of h / 2 gives the track and fill round pill ends.
        val h = 34f
        c.drawRoundRect(RectF(x, y, x + w, y + h), h / 2, h / 2, fill(TRACK))
        if (gap != null) {
            // Fill gradient cyan -> amber -> rose.
            val gradient = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The gradient spans the whole track, not just the fill, so the colour at the
                // fill's end shows its position: around 72% of the width is amber.
                this.shader = LinearGradient(
                    x, 0f, x + w, 0f,
                    intArrayOf(CYAN, CYAN, AMBER, ROSE), floatArrayOf(0f, 0.45f, 0.72f, 1f),
                    Shader.TileMode.CLAMP,
                )
            }
            // The right edge is at least x + h, so even a tiny gap draws a full round pill.
            c.drawRoundRect(RectF(x, y, maxOf(pos(gap), x + h), y + h), h / 2, h / 2, gradient)
        }
        if (widest != null) {
            val p = pos(widest)
            // The widest-gap marker is 6 px wide and sticks out 12 px above and below the track.
            c.drawRect(p - 3f, y - 12f, p + 3f, y + h + 12f, fill(Color.WHITE))
        }
        val tick = paint(22f, DIM, bold = false, align = Paint.Align.CENTER)
        // Tick labels use the same pos mapping, centred 40 px below the track.
        for (v in listOf(5, 10, 20, 50, 100, 200)) {
            c.drawText("$v", pos(v.toDouble()), y + h + 40f, tick)
        }
    }

    fun panel(
        kicker: String, kickerColor: Int, big: String, unit: String,
        why: String?, gap: Double?, widest: Double?,
        foot: String, footColor: Int = DIM,
    ): CarIcon = icon(512, 512) { c, w, h ->
        c.drawText(kicker, 40f, 70f, paint(30f, kickerColor))
        // The "—" placeholder is drawn smaller and dimmed.
        val bigPaint = paint(if (big == "—") 100f else 120f, if (big == "—") DIM else Color.WHITE)
        c.drawText(big, 40f, 186f, bigPaint)
        // The unit starts 12 px after the measured width of the big text.
        c.drawText(unit, 40f + bigPaint.measureText(big) + 12f, 186f, paint(36f, DIM, bold = false))
        if (why != null) c.drawText(why, 40f, 226f, paint(24f, AMBER, bold = false))
        c.drawText("CELL GAP", 40f, 272f, paint(28f, DIM))
        // The gap is rounded to whole millivolts and right-aligned 40 px from the edge.
        c.drawText(
            if (gap != null) "${Math.round(gap)} mV" else "—", w - 40f, 272f,
            paint(52f, gapColor(gap), align = Paint.Align.RIGHT),
        )
        // With y = 304 and h = 34, tick labels land at 378 and the footer at 474 stays clear.
        gauge(c, 40f, 304f, w - 80f, gap, widest)
        c.drawText(foot, 40f, 474f, paint(28f, footColor, bold = false))
    }

    /** Gap trend chart drawn as a bitmap. */
    fun trend(values: List<Pair<Long, Double>>, color: Int, unit: String, w: Int = 512, h: Int = 512): Bitmap {
        // The chart has a fixed 40 px corner radius and no CarIcon wrapper.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val ww = w.toFloat(); val hh = h.toFloat()
        c.drawRoundRect(RectF(0f, 0f, ww, hh), 40f, 40f, fill(GROUND))

        // With fewer than two points, a message is drawn and the bitmap returned before any
        // scaling.
        if (values.size < 2) {
            // Not enough points for a line yet.
            c.drawText("Trend appears after", ww / 2, hh / 2 - 10f, paint(34f, DIM, bold = false, align = Paint.Align.CENTER))
            c.drawText("a minute of readings", ww / 2, hh / 2 + 34f, paint(34f, DIM, bold = false, align = Paint.Align.CENTER))
            return bmp
        }

        // The 110 px left margin leaves room for the right-aligned value labels.
        val left = 110f; val right = ww - 24f; val top = 28f; val bottom = hh - 40f
        // The time range comes from the first and last entries, so values are expected in
        // ascending time order.
        val tMin = values.first().first; val tMax = values.last().first
        var vMin = values.minOf { it.second }; var vMax = values.maxOf { it.second }
        // A flat series is widened by ±1 so py never divides by zero; e.g. all 40 gives 39..41 and
        // a line at mid-height.
        if (vMax - vMin < 1e-6) { vMax += 1.0; vMin -= 1.0 }
        // coerceAtLeast(1) keeps equal first and last timestamps from dividing by zero.
        fun px(t: Long) = left + (right - left) * ((t - tMin).toFloat() / (tMax - tMin).coerceAtLeast(1))
        fun py(v: Double) = bottom - (bottom - top) * ((v - vMin) / (vMax - vMin)).toFloat()

        val line = Path(); val area = Path()
        values.forEachIndexed { i, (t, v) ->
            val x = px(t); val y = py(v)
            if (i == 0) { line.moveTo(x, y); area.moveTo(x, bottom); area.lineTo(x, y) }
            else { line.lineTo(x, y); area.lineTo(x, y) }
        }
        area.lineTo(px(tMax), bottom); area.close()
        c.drawPath(area, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The colour's alpha is replaced, fading from 0x55 at the top to fully transparent at
            // the bottom.
            shader = LinearGradient(0f, top, 0f, bottom, (color and 0x00FFFFFF) or 0x55000000, color and 0x00FFFFFF, Shader.TileMode.CLAMP)
        })
        c.drawPath(line, stroke(color, 5f))
        val lv = values.last()
        c.drawCircle(px(lv.first), py(lv.second), 9f, fill(color))

        // Axis labels: max, min, unit, and the time span.
        val axis = paint(24f, DIM, bold = false, align = Paint.Align.RIGHT)
        // A range under 10 shows one decimal, e.g. "41.0"; wider ranges show rounded integers.
        fun fmt(v: Double) = if (abs(vMax - vMin) < 10) String.format(Locale.US, "%.1f", v) else "${Math.round(v)}"
        c.drawText(fmt(vMax), left - 12f, top + 18f, axis)
        c.drawText(fmt(vMin), left - 12f, bottom, axis)
        c.drawText(unit, left - 12f, (top + bottom) / 2 + 8f, axis)
        axis.textAlign = Paint.Align.LEFT
        // The span in milliseconds becomes rounded minutes, e.g. 90,000 ms gives 2.
        val mins = Math.round((tMax - tMin) / 60000.0)
        c.drawText("$mins min ago", left, hh - 8f, axis)
        axis.textAlign = Paint.Align.RIGHT
        c.drawText("now", right, hh - 8f, axis)
        return bmp
    }

    /**
     * Wraps an existing bitmap, such as trend's output, without drawing a ground.
     */
    fun iconOf(b: Bitmap): CarIcon = CarIcon.Builder(IconCompat.createWithBitmap(b)).build()
}
