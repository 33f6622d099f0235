/*
 * Renders the brand emblem, a two-colour wordmark and an animated launch sequence with Compose and
 * the Android native canvas. BrandLaunchScreen drives a single progress value from 0 to 1 through
 * an Animatable and passes it to BrandLaunchArtwork. The artwork derives every frame only from
 * that value, through smooth, phase, brandSpring and the piecewise turn curve. Each frame draws,
 * in order, the bent wordmark mesh, sampled particles, two orbit ribbons, the emblem with trailing
 * echoes, and a light flare. Paints, vertex arrays and colour arrays are remembered and rewritten
 * during drawing, so the helpers depend on being called one after another within a frame.
 */
package com.quameria.businessstarter.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quameria.businessstarter.R
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Shows the emblem drawable scaled to fit inside the modifier's bounds without cropping.
 */
@Composable
fun BrandEmblem(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.quameria_emblem),
        contentDescription = "Emblema de NimbusWorks",
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}

/**
 * u and v are the grain's position in the wordmark bitmap, normalised to 0..1. launchX and launchY
 * are its starting offset in dp from the resting spot, size is its width in dp, and color is the
 * sampled ARGB pixel.
 */
private data class BrandGrain(
    val u: Float,
    val v: Float,
    val launchX: Float,
    val launchY: Float,
    val size: Float,
    val color: Int,
)

/**
 * Rasterises the two-part name into a 1600×400 bitmap, a 4:1 ratio that BrandLogotype and the mesh
 * code both rely on.
 */
private fun brandWordmarkBitmap(): Bitmap {
    val bitmap = Bitmap.createBitmap(1_600, 400, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
        textSize = 330f
    }
    val width = paint.measureText("NimbusWorks")
    /**
     * Shrinks the text so it fits within 1584 px, leaving a 16 px margin. It never enlarges the
     * text.
     */
    val scale = minOf(1f, 1_584f / width)
    canvas.scale(scale, scale)
    /**
     * 200 is the bitmap's vertical centre, divided by scale because the canvas is already scaled.
     * Ascent is negative, so subtracting half of ascent plus descent centres the glyphs
     * vertically.
     */
    val baseline = 200f / scale - (paint.ascent() + paint.descent()) / 2f
    paint.color = 0xFF172630.toInt()
    canvas.drawText("Nimbus", 0f, baseline, paint)
    paint.color = 0xFF98002F.toInt()
    /**
     * The second word starts at the measured width of the first, so both parts read as one word.
     */
    canvas.drawText("Works", paint.measureText("Nimbus"), baseline, paint)
    return bitmap
}

/** Redirige al logotipo. */
@Composable
fun BrandWordmark(modifier: Modifier = Modifier) = BrandLogotype(modifier)

/**
 * Draws the cached bitmap left-aligned and vertically centred, keeping its 4:1 ratio.
 */
@Composable
fun BrandLogotype(modifier: Modifier = Modifier) {
    val bitmap = remember { brandWordmarkBitmap() }
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG) }
    Canvas(modifier.semantics { contentDescription = "NimbusWorks" }) {
        // Width is limited by both dimensions. For a 400×60 area, w = min(400, 240) = 240 and h =
        // 60.
        val w = minOf(size.width, size.height * 4f)
        val h = w / 4f
        val top = (size.height - h) / 2f
        drawContext.canvas.nativeCanvas.drawBitmap(
            bitmap, null, RectF(0f, top, w, (size.height + h) / 2f), paint,
        )
    }
}

/**
 * A global animator duration scale of 0 means the user turned animations off. A failed read counts
 * as enabled, and the result is cached for each context.
 */
@Composable
private fun motionEnabled(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
        }.getOrDefault(true)
    }
}

/**
 * A non-null workspaceName selects the short 550 ms entering variant; otherwise the full 4.2 s
 * intro runs. Without motion, progress starts at 1 and only the final frame is shown.
 */
@Composable
fun BrandLaunchScreen(
    workspaceName: String? = null,
    onFinished: () -> Unit,
) {
    val motion = motionEnabled()
    val entering = workspaceName != null
    val progress = remember { Animatable(if (motion) 0f else 1f) }
    // The effect is launched once, so it must read the latest callback through this state rather
    // than capture the first one.
    val currentOnFinished = rememberUpdatedState(onFinished)
    // Keyed on Unit, the animation is not restarted on recomposition, and onFinished runs once
    // after it completes.
    LaunchedEffect(Unit) {
        if (motion) {
            progress.animateTo(1f, tween(if (entering) 550 else 4_200, easing = LinearEasing))
        }
        // Holds the finished frame briefly before handing off.
        delay(if (motion) 180L else 40L)
        currentOnFinished.value()
    }
    val p = progress.value
    val arrival = if (motion) {
        // Matches the emblem fade inside the artwork. In the intro, p = .825 gives phase =
        // smooth(.5) = .5.
        if (entering) smooth(p) else phase(p, .790f, .860f)
    } else 1f
    Box(
        Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color(0xFFF8F9FC)),
        contentAlignment = Alignment.Center,
    ) {
        BrandLaunchArtwork(
            p,
            entering = entering,
            animate = motion,
            modifier = Modifier
                .fillMaxWidth()
                .height(320.dp)
                .padding(horizontal = 28.dp)
                .offset(y = (-24).dp),
        )
        Text(
            "NimbusWorks",
            modifier = Modifier
                .offset(y = 88.dp)
                .graphicsLayer {
                    // In the intro, the title appears only after the emblem has landed, between
                    // .900 and .965.
                    alpha = if (motion) {
                        if (entering) phase(arrival, .720f, 1f) else phase(p, .900f, .965f)
                    } else 1f
                },
            color = androidx.compose.ui.graphics.Color(0xFF303943),
            letterSpacing = 1.sp,
            style = MaterialTheme.typography.titleMedium,
        )
        // The workspace name fades in together with the emblem.
        if (entering) Text(
            workspaceName.orEmpty(),
            modifier = Modifier
                .padding(horizontal = 28.dp)
                .offset(y = 130.dp)
                .graphicsLayer { alpha = arrival },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/** Muelle amortiguado. */
fun brandSpring(seconds: Float, damping: Float = .64f, frequency: Float = 18f): Float {
    // Step response of an underdamped spring that starts at 0 with zero velocity and settles at 1
    // with overshoot. damping must be below 1, or the square root goes NaN. With the defaults at
    // 0.2 s: damped ≈ 13.83, envelope ≈ 0.100, result ≈ 1.06.
    if (seconds <= 0f) return 0f
    val damped = sqrt(1f - damping * damping) * frequency
    val envelope = exp(-damping * frequency * seconds)
    return 1f - envelope * (
        cos(damped * seconds) + damping * frequency / damped * sin(damped * seconds)
    )
}

/**
 * Smoothstep, eased at both ends. For example, 0.25 gives about 0.156.
 */
private fun smooth(t: Float): Float = t * t * (3f - 2f * t)

/**
 * Maps the window [start, end] of progress to an eased 0..1 and clamps outside it. For example,
 * phase(.825, .79, .86) = .5.
 */
private fun phase(progress: Float, start: Float, end: Float): Float =
    smooth(((progress - start) / (end - start)).coerceIn(0f, 1f))

/**
 * All motion is a pure function of progress, clamped to 0..1. With animate false or entering true,
 * only the emblem is drawn.
 */
@Composable
fun BrandLaunchArtwork(
    progress: Float,
    entering: Boolean = false,
    animate: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val bitmap = remember { brandWordmarkBitmap() }
    // Rasterises the emblem once per context at 768 px. requireNotNull throws if the drawable
    // cannot be loaded.
    val emblem = remember(context) {
        val drawable = requireNotNull(
            context.getDrawable(R.drawable.quameria_emblem)
        )
        Bitmap.createBitmap(768, 768, Bitmap.Config.ARGB_8888).also { bmp ->
            drawable.setBounds(0, 0, 768, 768)
            drawable.draw(android.graphics.Canvas(bmp))
        }
    }
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG) }
    // Muestras de píxeles opacos del logotipo, con semilla fija.
    val grains = remember(bitmap) {
        val random = Random(7_417)
        buildList {
            repeat(160) {
                var ink = Color.TRANSPARENT
                var x = 0
                var y = 0
                for (attempt in 0 until 61) {
                    x = random.nextInt(bitmap.width)
                    y = random.nextInt(bitmap.height)
                    ink = bitmap.getPixel(x, y)
                    if (Color.alpha(ink) > 180) break
                }
                if (Color.alpha(ink) > 180) add(
                    BrandGrain(
                        x / bitmap.width.toFloat(),
                        y / bitmap.height.toFloat(),
                        (14f + random.nextFloat() * 35f),
                        (random.nextFloat() - .5f) * 80f,
                        .55f + random.nextFloat() * 1.0f,
                        ink,
                    )
                )
            }
        }
    }
    val grainPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND } }
    // The gradient is defined with radius 1 at the origin; brandLaunchLight scales the canvas so
    // it fills an ellipse of any size.
    val light = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                0f, 0f, 1f,
                intArrayOf(0xFFF8DCE7.toInt(), 0x80AC345C.toInt(), 0x007C1F40),
                floatArrayOf(0f, .22f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
    }
    val flarePaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                0f, 0f, 1f,
                intArrayOf(0xffffffff.toInt(), 0xccffffff.toInt(), 0x00ffffff.toInt()),
                floatArrayOf(0f, .14f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
    }
    // A 112×8-cell grid needs 113×9 vertices, each with two floats. The arrays are reused by every
    // mesh draw.
    val columns = 112
    val rows = 8
    val vertices = remember { FloatArray((columns + 1) * (rows + 1) * 2) }
    val colors = remember { IntArray((columns + 1) * (rows + 1)) }
    val destination = remember { RectF() }

    Canvas(modifier.semantics { contentDescription = "NimbusWorks Mobile" }) {
        val p = progress.coerceIn(0f, 1f)
        val wordmarkWidth = minOf(size.width * .96f, 332.dp.toPx())
        val emblemSize = minOf(164.dp.toPx(), size.width * .62f)
        val nativeCanvas = drawContext.canvas.nativeCanvas
        val center = this.center

        // Motion blur: 18 faint copies drawn at earlier times. Angular speed is estimated by a
        // central difference and divided by the curve's peak slope of 8200, so blurStep ranges
        // from .00025 to .00105.
        if (animate && !entering && p < .879f) {
            val boardFade = phase(p, .590f, .765f) * (1f - phase(p, .840f, .879f))
            val blurStep = (
                abs(brandLaunchTurn(p + 0.0001f) - brandLaunchTurn(p - 0.0001f)) /
                    0.0002f / 8_200f
                ).coerceIn(0f, 1f) * .0008f + .00025f
            if (boardFade > .001f) repeat(18) { index ->
                brandLaunchDrawWordmark(
                    nativeCanvas, this, paint, bitmap, columns, rows, vertices, colors, wordmarkWidth,
                    p - (18 - index) * blurStep, boardFade * (.020f + index * .0024f),
                )
            }
            // The sharp copy dims while the blur is strong and is gone by .790, when the emblem
            // takes over.
            val crispOpacity = (1f - boardFade * .40f) * (1f - phase(p, .690f, .790f))
            brandLaunchDrawWordmark(
                nativeCanvas, this, paint, bitmap, columns, rows, vertices, colors, wordmarkWidth, p, crispOpacity,
            )
        }

        // Each grain's timing is delayed by u·.19 so grains land from left to right. A grain with
        // u = .5 starts at p ≈ .101 and ends at q = .43, that is p ≈ .203.
        if (animate && !entering && p < .350f) {
            grains.forEach { grain ->
                val q = 4.2f * (p - .006f - grain.u * .19f)
                if (q < 0f || q > .43f) return@forEach
                val formation = brandSpring(q, .78f, 15f)
                // The same spring, evaluated slightly earlier, marks the tail of each streak.
                val trailFormation = brandSpring((q - .018f).coerceAtLeast(0f), .78f, 15f)
                val visibility = phase(q, 0f, .055f) * (1f - phase(q, .210f, .430f)) *
                    (1f - phase(p, .290f, .350f))
                val restX = center.x + (grain.u - .5f) * wordmarkWidth
                val restY = center.y + (grain.v - .5f) * wordmarkWidth / 4f
                val launchX = restX + grain.launchX.dp.toPx() * (1f - formation)
                val launchY = restY + grain.launchY.dp.toPx() * (1f - formation)
                grainPaint.color = grain.color
                // Caps grain opacity at 150 of 255.
                grainPaint.alpha = (visibility * 150f).roundToInt().coerceIn(0, 255)
                grainPaint.strokeWidth = grain.size.dp.toPx()
                nativeCanvas.drawLine(
                    restX + grain.launchX.dp.toPx() * (1f - trailFormation),
                    restY + grain.launchY.dp.toPx() * (1f - trailFormation),
                    launchX, launchY, grainPaint,
                )
                nativeCanvas.drawCircle(launchX, launchY, grain.size.dp.toPx() * .7f, grainPaint)
            }
        }

        // Two ribbons half a turn apart, rotated by the same turn curve as the wordmark.
        if (animate && !entering && p > .640f && p < .880f) {
            val bandOpacity = phase(p, .640f, .750f) * (1f - phase(p, .820f, .880f))
            // The ribbons' radius tightens from .235w to .19w as they close in on the emblem.
            val gap = wordmarkWidth * (.235f - phase(p, .730f, .860f) * .045f)
            val bandWidth = 2.9f + phase(p, .670f, .800f) * 1.9f
            val saved = nativeCanvas.save()
            nativeCanvas.translate(center.x, center.y)
            nativeCanvas.rotate(brandLaunchTurn(p))
            // Each outline runs along the outer edge from 0 to 96, then back along the inner edge,
            // forming one closed strip.
            repeat(2) { orbit ->
                val offset = orbit * PI.toFloat()
                val band = Path()
                repeat(97) { index ->
                    val point = brandLaunchPoint(offset, bandWidth, wordmarkWidth, gap, index, true)
                    if (index == 0) band.moveTo(point.x, point.y) else band.lineTo(point.x, point.y)
                }
                for (index in 96 downTo 0) {
                    val point = brandLaunchPoint(offset, bandWidth, wordmarkWidth, gap, index, false)
                    band.lineTo(point.x, point.y)
                }
                band.close()
                val colors = if (orbit == 0) {
                    intArrayOf(0xFF59001E.toInt(), 0xFFCD073E.toInt(), 0xFFB10434.toInt(), 0xFFE0809F.toInt(), 0xFF59001E.toInt())
                } else {
                    intArrayOf(0xFF20272D.toInt(), 0xFF626A73.toInt(), 0xFF30353C.toInt(), 0xFFA2A6AC.toInt(), 0xFF20272D.toInt())
                }
                grainPaint.shader = SweepGradient(0f, 0f, colors, null)
                // The shader is cleared after each ribbon because grainPaint is shared, so the
                // next frame's grains draw in solid colours.
                grainPaint.alpha = (245f * bandOpacity).roundToInt()
                nativeCanvas.drawPath(band, grainPaint)
                grainPaint.shader = null
            }
            nativeCanvas.restoreToCount(saved)
        }

        val emblemOpacity = when {
            !animate -> 1f
            entering -> smooth(p)
            else -> phase(p, .790f, .860f)
        }
        if (emblemOpacity > 0f) {
            // In the intro, landing runs 0..1 over p from .885 to 1. settle is a decaying wobble;
            // landing = .25 gives sin(π/2)·e^-1.125 ≈ .325.
            val landing = if (entering) p else ((p - .885f) / .115f).coerceIn(0f, 1f)
            val settle = if (animate) sin(PI.toFloat() * landing * 2f) * exp(-landing * 4.5f) else 0f
            // Intro scale grows from .72 to 1 with opacity, plus up to ±5% wobble. The entering
            // variant grows from .94 to 1.
            val entrance = if (entering) .06f * emblemOpacity else .28f * emblemOpacity + .72f
            val finalSettle = if (entering) .94f else .05f * settle
            val scale = entrance + finalSettle
            val size = emblemSize * scale
            destination.set(center.x - size / 2f, center.y - size / 2f, center.x + size / 2f, center.y + size / 2f)
            // The turn curve ends at 1440°, four full turns. Subtracting it leaves the emblem
            // upright at rest and spinning backwards before that, in step with the wordmark.
            val rotation = if (animate && !entering) brandLaunchTurn(p) - 1_440f + settle * 2f else 0f
            val orbitEcho = if (entering || !animate) 0f else (1f - phase(p, .855f, .915f)) * emblemOpacity
            // Seven echoes taken from earlier progress, fainter the older they are. They vanish by
            // p = .915.
            repeat(7) { index ->
                if (orbitEcho <= 0f) return@repeat
                val echoAngle = brandLaunchTurn(p - (7 - index) * .002f) - 1_440f + settle * 2f
                val echoSave = nativeCanvas.save()
                nativeCanvas.rotate(echoAngle, center.x, center.y)
                paint.alpha = (255f * orbitEcho * (.035f + index * .006f)).roundToInt()
                nativeCanvas.drawBitmap(emblem, null, destination, paint)
                nativeCanvas.restoreToCount(echoSave)
            }
            val saved = nativeCanvas.save()
            nativeCanvas.rotate(rotation, center.x, center.y)
            // The main emblem dims slightly while echoes overlap it.
            paint.alpha = (255f * emblemOpacity * (1f - .18f * orbitEcho)).roundToInt().coerceIn(0, 255)
            nativeCanvas.drawBitmap(emblem, null, destination, paint)
            nativeCanvas.restoreToCount(saved)
        }

        // Three stacked ellipses: a wide glow, a thin horizontal streak and a small core. They
        // sweep from the right onto the emblem.
        if (animate && !entering && p > .775f && p < .900f) {
            val lightOpacity = phase(p, .775f, .826f) * (1f - phase(p, .826f, .900f))
            val lightX = center.x + .18f * emblemSize * (1f - phase(p, .820f, .900f))
            val lightY = center.y - .10f * emblemSize
            brandLaunchLight(nativeCanvas, lightX, lightY, .48f * emblemSize, .48f * emblemSize, light, .40f * lightOpacity)
            brandLaunchLight(nativeCanvas, lightX, lightY, .67f * emblemSize, 2.3f.dp.toPx(), flarePaint, .80f * lightOpacity)
            brandLaunchLight(
                nativeCanvas, lightX, lightY,
                8.dp.toPx(), 14.dp.toPx(), flarePaint, .70f * lightOpacity,
            )
        }
    }
}

/**
 * Cubic Hermite interpolation from `from` to `to` over [a, b]. v0 and v1 are slopes per unit of
 * progress, multiplied by (b − a) to match the normalised q.
 */
private fun brandLaunchSegment(
    t: Float, a: Float, b: Float, from: Float, to: Float, v0: Float, v1: Float,
): Float {
    val q = ((t - a) / (b - a)).coerceIn(0f, 1f)
    val q2 = q * q
    val q3 = q2 * q
    return (2f * q3 - 3f * q2 + 1f) * from +
        (q3 - 2f * q2 + q) * (b - a) * v0 +
        (-2f * q3 + 3f * q2) * to +
        (q3 - q2) * (b - a) * v1
}

/** Ángulo de giro acumulado, en grados, según el progreso. */
private fun brandLaunchTurn(t: Float): Float = when {
    // Consecutive segments share both value and slope at every boundary; at .640, for instance,
    // both give 210° and 1100°/unit. The turn winds back 10° first, then reaches 1440°.
    t <= .300f -> 0f
    t < .365f -> brandLaunchSegment(t, .300f, .365f, 0f, -10f, 0f, 0f)
    t < .640f -> brandLaunchSegment(t, .365f, .640f, -10f, 210f, 0f, 1_100f)
    t < .690f -> brandLaunchSegment(t, .640f, .690f, 210f, 280f, 1_100f, 2_100f)
    t < .785f -> brandLaunchSegment(t, .690f, .785f, 280f, 755f, 2_100f, 8_200f)
    t < .830f -> brandLaunchSegment(t, .785f, .830f, 755f, 1_105f, 8_200f, 7_000f)
    t < .915f -> brandLaunchSegment(t, .830f, .915f, 1_105f, 1_440f, 7_000f, 0f)
    else -> 1_440f
}

/** Calcula los vértices y colores de la malla del logotipo en el instante t. */
private fun brandLaunchMeshAt(
    w: Float,
    drawScope: DrawScope,
    rows: Int,
    columns: Int,
    colors: IntArray,
    vertices: FloatArray,
    t: Float,
) = with(drawScope) {
    // Bends the flat grid onto an arc. centerTension is the total angle in radians, and a radius
    // of w / centerTension keeps the arc length near w. At t ≤ .365 the tension of .004 makes the
    // arc practically flat; at full formation it spans about 4.7 rad.
    val formation = phase(t, .365f, .655f)
    val measuredOrbit = phase(t, .620f, .745f)
    val bownPulse = phase(t, .685f, .830f)
    val compactPulse = sin(phase(t, .365f, .675f) * PI.toFloat())
    val centerTension = 4.7f * formation + .004f
    val flySpringPeak = 1f - phase(t, .365f, .425f) * .090f * (1f - phase(t, .550f, .660f))
    val signedRadius = w / centerTension * (1f + .065f * compactPulse) *
        (1f - .25f * bownPulse) * flySpringPeak
    val bandHeight = w / 4f * (1f - .55f * formation) *
        (1f - .07f * compactPulse) * (1f - .25f * bownPulse) * flySpringPeak
    val travel = 7.dp.toPx() * compactPulse * (1f - measuredOrbit)
    val flySpring = brandSpring(((t - .365f) * 4.2f).coerceAtLeast(0f), .72f, 12f)
    val releasePull = 2.dp.toPx() * (1f - flySpring) * compactPulse
    // Offsets the arc so that the straight word sits at the origin. It fades out as measuredOrbit
    // rises, leaving a ring centred on it.
    val measuredCenter = (cos(centerTension / 2f) + 1f) / 2f * (1f - measuredOrbit)
    var index = 0
    for (row in 0..rows) {
        for (column in 0..columns) {
            val rawU = column / columns.toFloat()
            // The first 14.5% and last 11.5% of columns are swung towards the top and bottom of
            // the ring, widening as bownPulse grows.
            val endLetter = rawU < .145f || rawU > .885f
            val restingAngle = (rawU - .5f) * centerTension
            val endAngle = when {
                rawU < .145f -> -PI.toFloat() / 2f +
                    (rawU / .145f - .5f) * (1f + 1.8f * bownPulse)
                rawU > .885f -> PI.toFloat() / 2f +
                    ((rawU - .885f) / .115f - .5f) * (1f + 1.8f * bownPulse)
                else -> restingAngle
            }
            val waveLag = sin(rawU * PI.toFloat()) * .085f * compactPulse *
                formation * (1f - measuredOrbit)
            val gatheredAngle = restingAngle +
                (endAngle - restingAngle) * measuredOrbit - waveLag
            val wordRadius = signedRadius
            val thickness = (row / rows.toFloat() - .5f) * bandHeight
            val localX = sin(gatheredAngle) * (wordRadius - thickness)
            val localY = (measuredCenter - cos(gatheredAngle)) * wordRadius +
                cos(gatheredAngle) * thickness

            // index counts floats, so halving it gives the vertex number.
            val vertex = index / 2
            val alphaStart = max(phase(t, .590f, .685f), phase(t, .800f, .860f))
            val identifiedLetter = if (endLetter) {
                phase(t, .800f, .860f)
            } else alphaStart
            val arrival = phase(t, .012f + rawU * .19f, .052f + rawU * .19f)
            val softlyFlight = brandSpring((t - .012f - rawU * .19f) * 4.2f)
            val founding = (1f - softlyFlight) * (1f - phase(t, .290f, .350f))
            // Only alpha is varied, with white RGB; drawBitmapMesh multiplies these colours with
            // the bitmap. Columns are revealed left to right, and inner letters hide from .590
            // while end letters hide only from .800.
            colors[vertex] = (255f * (1f - identifiedLetter) * arrival).roundToInt() shl 24 or 0x00ffffff
            // founding shifts each column 8 dp right and 13 dp down, then springs it into place.
            vertices[index++] = center.x + localX + 8.dp.toPx() * founding
            vertices[index++] = center.y + localY + travel +
                13.dp.toPx() * founding + sin(rawU * PI.toFloat()) * releasePull
        }
    }
}

/**
 * Times outside [0, .860) or zero opacity draw nothing, so blur copies at negative time are
 * skipped. The mesh is filled into the shared arrays and drawn at once.
 */
private fun brandLaunchDrawWordmark(
    canvas: android.graphics.Canvas,
    drawScope: DrawScope,
    paint: Paint,
    bitmap: Bitmap,
    columns: Int,
    rows: Int,
    vertices: FloatArray,
    colors: IntArray,
    w: Float,
    t: Float,
    opacity: Float,
) {
    if (t < 0f || t >= .860f || opacity <= 0f) return
    brandLaunchMeshAt(w, drawScope, rows, columns, colors, vertices, t)
    val saved = canvas.save()
    canvas.rotate(brandLaunchTurn(t), drawScope.center.x, drawScope.center.y)
    paint.alpha = (255f * opacity).roundToInt().coerceIn(0, 255)
    canvas.drawBitmapMesh(bitmap, columns, rows, vertices, 0, colors, 0, paint)
    canvas.restoreToCount(saved)
}

/**
 * i from 0 to 96 walks along the ribbon, which sweeps length radians backwards from offset. Its
 * half-thickness swells with sin to .069w and tapers to .004w at the ends. Here radius receives
 * the gap value, varied ±7.5% by waves.
 */
private fun brandLaunchPoint(
    offset: Float,
    length: Float,
    w: Float,
    radius: Float,
    i: Int,
    outer: Boolean,
): PointF {
    val x = i / 96f
    val angle = offset - length * x
    val band = 0.065f * w * sin(x * PI.toFloat()).coerceAtLeast(0f) + .004f * w
    val waves = 1f + .075f * sin(PI.toFloat() * x * 2f + offset)
    val signedRadius = radius * waves + if (outer) band else -band
    return PointF(cos(angle) * signedRadius, sin(angle) * signedRadius)
}

/**
 * Draws the unit circle under a scale, turning the unit-radius gradient into an rx × ry ellipse.
 */
private fun brandLaunchLight(
    canvas: android.graphics.Canvas,
    x: Float,
    y: Float,
    rx: Float,
    ry: Float,
    paint: Paint,
    opacity: Float,
) {
    val saved = canvas.save()
    canvas.translate(x, y)
    canvas.scale(rx, ry)
    paint.alpha = (255f * opacity).roundToInt().coerceIn(0, 255)
    canvas.drawCircle(0f, 0f, 1f, paint)
    canvas.restoreToCount(saved)
}

/**
 * Centres the emblem at 85% of the available size.
 */
@Composable
fun MobileWelcomeArt(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        BrandEmblem(Modifier.fillMaxSize(.85f))
    }
}
