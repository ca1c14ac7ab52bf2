/*
 * Renders a vertical power switch on one Compose Canvas: dotted concentric arcs behind a rounded
 * track, plus a sliding thumb that carries a status LED, a text label and a power glyph. Three
 * animated values drive every frame: a spring-driven thumb position, a tweened glow level chosen
 * from isOn and isBusy, and an endlessly restarting phase that makes the arcs pulse. Taps and
 * vertical drags both call onToggle, but only while isBusy is false. The caller owns the on state
 * and must pass the new isOn back in before the thumb moves. Shapes are drawn in painter's order,
 * so each later draw covers the earlier ones.
 */
package com.talratec.fluxvpn.ui.components

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.talratec.fluxvpn.ui.theme.FluxColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun Tactile3DSwitch(
    isOn: Boolean,
    isBusy: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Springs between 0 (off) and 1 (on). A damping ratio below 1 lets the thumb overshoot
    // slightly before it settles.
    val thumbOffsetRatio = animateFloatAsState(
        targetValue = if (isOn) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 200f),
        label = "thumb3DPosition"
    )

    // The glow target checks isOn before isBusy, so a busy switch that is already on still glows
    // fully. Busy while off settles at 0.55, and idle off settles at 0.08, below the 0.1 cutoff
    // that hides the hub glow.
    val activationGlow = animateFloatAsState(
        targetValue = when {
            isOn -> 1f
            isBusy -> 0.55f
            else -> 0.08f
        },
        animationSpec = tween(550, easing = FastOutSlowInEasing),
        label = "glowIntensity"
    )

    val infiniteTransition = rememberInfiniteTransition(label = "radarPulse")
    // Runs from 0 to 2π every 2.4 s and then restarts. Sine has the same value at both ends, so
    // the jump back to 0 shows no step in the pulse.
    val pulsePhase = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = (Math.PI * 2).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(2400),
            repeatMode = RepeatMode.Restart
        ),
        label = "pulseWave"
    )

    // Remembered so it survives recomposition; it is passed to clickable together with indication
    // = null, which turns off the press ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = modifier
            .size(width = 280.dp, height = 310.dp)
            .pointerInput(isOn, isBusy) {
                // Keyed on isOn and isBusy so the gesture block restarts with fresh values.
                // Without the keys it would keep testing the state captured on first composition.
                detectVerticalDragGestures { _, dragAmount ->
                    if (!isBusy) {
                        // dragAmount is the change in pixels for one event, not the total drag, so
                        // only a move of more than 18 px within a single event counts. Up
                        // (negative) turns the switch on and down turns it off; a drag toward the
                        // current state does nothing.
                        if (dragAmount < -18f && !isOn) onToggle()
                        else if (dragAmount > 18f && isOn) onToggle()
                    }
                }
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                if (!isBusy) { onToggle() }
            },
        contentAlignment = Alignment.Center
    ) {
        // The canvas repeats the Box size, so all geometry below is in pixels of a 280 × 310 dp
        // area centred on centerX.
        Canvas(
            modifier = Modifier.size(width = 280.dp, height = 310.dp)
        ) {
            val centerX = size.width / 2f
            val trackW = 92.dp.toPx()
            val trackH = 204.dp.toPx()
            val trackLeft = centerX - (trackW / 2)
            val trackTop = 18.dp.toPx()

            // КОНСТРУКТ РАДИАЛЬНОГО СИГНАЛЬНОГО РЕАКТОРА
            val reactorPivot = Offset(centerX, trackTop + trackH - 44.dp.toPx())
            // Rings grow outward from 56 dp in 10.5 dp steps, so ring 8 sits 140 dp from the
            // pivot, which is 44 dp above the track's bottom edge.
            val rings = 9
            val startRadius = 56.dp.toPx()
            val ringGap = 10.5.dp.toPx()

            // Each ring's pulse lags the previous ring by 0.55 rad, and sine is mapped from -1..1
            // to 0..1, so brightness appears to travel outward ring by ring.
            for (i in 0 until rings) {
                val currentRadius = startRadius + (i * ringGap)
                // Ring 0 has 26 intervals and ring 8 has 66, roughly matching their 56:140 radius
                // ratio, which keeps dot spacing similar. The inclusive loop draws pointCount + 1
                // dots.
                val pointCount = 26 + (i * 5)

                // Пульсация активной фазы
                val phaseWave = (sin(pulsePhase.value - (i * 0.55f)) + 1f) / 2f

                for (j in 0..pointCount) {
                    val progress = j.toFloat() / pointCount
                    // Angles run from 5° to 175°. With screen y pointing down, positive sine puts
                    // every dot below the pivot, forming a lower half-arc.
                    val angle = Math.toRadians(progress * 170.0 + 5.0)

                    val px = reactorPivot.x + (currentRadius * cos(angle)).toFloat()
                    val py = reactorPivot.y + (currentRadius * sin(angle)).toFloat()

                    // Эффект плавной подсветки концов дуги
                    val edgeFade = sin(progress * PI).toFloat()
                    // Ring 0 keeps full opacity and ring 8 drops to 1 − (8/9) × 0.72 = 0.36.
                    // edgeFade is 0 at both arc ends and 1 in the middle.
                    val ringDepthOpacity = 1f - (i.toFloat() / rings) * 0.72f

                    // At full glow, wave 0 gives 0.47 and wave 1 gives 0.88 + 0.12 = 1.0 before
                    // the fade factors. The 0.12 floor keeps the arcs faintly visible while the
                    // glow is still low.
                    val baseAlpha = (activationGlow.value * (0.35f + (phaseWave * 0.53f))) + 0.12f
                    val finalAlpha = baseAlpha * edgeFade * ringDepthOpacity

                    // Busy takes priority over on here, unlike in the glow target. The off colour
                    // ignores glow and phase, so idle arcs do not pulse.
                    val dotTargetColor = when {
                        isBusy -> FluxColors.SignalAmber.copy(alpha = finalAlpha.coerceIn(0.05f, 0.9f))
                        isOn -> FluxColors.BioEmerald.copy(alpha = finalAlpha.coerceIn(0.08f, 0.95f))
                        else -> Color(0xFF4A393E).copy(alpha = (edgeFade * 0.22f * ringDepthOpacity).coerceIn(0.03f, 0.30f))
                    }

                    val pointRadius = if (i < 2 && (isOn || isBusy)) 2.4.dp.toPx() else 1.7.dp.toPx()
                    drawCircle(color = dotTargetColor, radius = pointRadius, center = Offset(px, py))
                }
            }

            // Центральное спектральное свечение
            if (activationGlow.value > 0.1f) {
                // Skipped once the glow falls to 0.1 or below, which happens only while it heads
                // toward the idle target of 0.08.
                val lightHueColor = if (isBusy) FluxColors.SignalAmber else FluxColors.BioEmerald
                val hubFocalBrush = Brush.radialGradient(
                    colors = listOf(
                        lightHueColor.copy(alpha = activationGlow.value * 0.28f),
                        lightHueColor.copy(alpha = activationGlow.value * 0.08f),
                        Color.Transparent
                    ),
                    center = reactorPivot,
                    radius = 128.dp.toPx()
                )
                drawCircle(brush = hubFocalBrush, radius = 128.dp.toPx(), center = reactorPivot)
            }

            // ОПТИЧЕСКИЙ ХРОМИРОВАННЫЙ СОКЕТ
            drawRoundRect(
                color = Color(0xFF07090B),
                topLeft = Offset(trackLeft - 3.dp.toPx(), trackTop - 3.dp.toPx()),
                size = androidx.compose.ui.geometry.Size(trackW + 6.dp.toPx(), trackH + 6.dp.toPx()),
                cornerRadius = CornerRadius(trackW / 2f + 3.dp.toPx())
            )

            // The socket drawn just before this is 3 dp larger on every side, and its corner
            // radius is also 3 dp larger, so it shows as an even rim around this fill.
            val trackFill = Brush.verticalGradient(
                colors = listOf(Color(0xFF0D1114), Color(0xFF171C21), Color(0xFF12161A)),
                startY = trackTop,
                endY = trackTop + trackH
            )
            drawRoundRect(
                brush = trackFill,
                topLeft = Offset(trackLeft, trackTop),
                size = androidx.compose.ui.geometry.Size(trackW, trackH),
                cornerRadius = CornerRadius(trackW / 2f)
            )

            val trackChromeRing = Brush.verticalGradient(
                colors = listOf(Color.Black.copy(alpha = 0.80f), Color(0xFF2B353F).copy(alpha = 0.45f)),
                startY = trackTop,
                endY = trackTop + trackH
            )
            drawRoundRect(
                brush = trackChromeRing,
                topLeft = Offset(trackLeft, trackTop),
                size = androidx.compose.ui.geometry.Size(trackW, trackH),
                cornerRadius = CornerRadius(trackW / 2f),
                style = Stroke(width = 1.5.dp.toPx())
            )

            // Шевроны-указатели направления в верхней части сокета
            val groovesColor = if (isOn) FluxColors.BioEmerald.copy(alpha = 0.55f) else Color(0xFF6B7785).copy(alpha = 0.55f)
            // Two upward chevrons 8 dp apart point in the drag direction for turning on. The lower
            // chevron uses roughly half the upper one's alpha.
            val indentYStart = trackTop + 34.dp.toPx()
            for (g in 0 until 2) {
                val gY = indentYStart + (g * 8.dp.toPx())
                val indentPath = Path().apply {
                    moveTo(centerX - 9.dp.toPx(), gY + 5.dp.toPx())
                    lineTo(centerX, gY)
                    lineTo(centerX + 9.dp.toPx(), gY + 5.dp.toPx())
                }
                drawPath(
                    path = indentPath,
                    color = groovesColor.copy(alpha = if (g == 0) 0.75f else 0.38f),
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
                )
            }

            // БЛОК ПОЛЗУНКА (114dp)
            val thumbPadding = 7.dp.toPx()
            val thumbW = trackW - (thumbPadding * 2f)
            val thumbH = 114.dp.toPx()
            // Free vertical room for the thumb: 204 − 114 − 2 × 7 = 76 dp.
            val travelLimit = trackH - thumbH - (thumbPadding * 2f)
            // Off (ratio 0) puts the thumb at the bottom of that room. On uses fraction 0.72, so
            // the thumb rises only about 21.3 dp, not to the top, and spring overshoot briefly
            // lifts it a little higher.
            val travelFraction = 1f - (thumbOffsetRatio.value * 0.28f)
            // Shadow, fill, edge, LED, label and glyph are all placed relative to thumbY, so they
            // move together.
            val thumbY = trackTop + thumbPadding + (travelLimit * travelFraction)

            // Тень ползунка
            drawRoundRect(
                color = Color.Black.copy(alpha = 0.72f),
                topLeft = Offset(trackLeft + thumbPadding, thumbY + 10.dp.toPx()),
                size = androidx.compose.ui.geometry.Size(thumbW, thumbH),
                cornerRadius = CornerRadius(thumbW / 2f)
            )

            // The shadow drawn before this is the same shape shifted 10 dp down, so only a dark
            // band below the thumb stays visible.
            val thumbFill = Brush.verticalGradient(
                colors = if (isOn) {
                    listOf(Color(0xFF5C3E44), Color(0xFF3D2A2E), Color(0xFF24191C))
                } else {
                    listOf(Color(0xFF3D3639), Color(0xFF282326), Color(0xFF191618))
                },
                startY = thumbY,
                endY = thumbY + thumbH
            )
            drawRoundRect(
                brush = thumbFill,
                topLeft = Offset(trackLeft + thumbPadding, thumbY),
                size = androidx.compose.ui.geometry.Size(thumbW, thumbH),
                cornerRadius = CornerRadius(thumbW / 2f)
            )

            // Зеркальная хром-обводка
            val glassEdgeStroke = Brush.verticalGradient(
                colors = listOf(
                    Color.White.copy(alpha = if (isOn) 0.38f else 0.22f),
                    Color.Transparent,
                    Color.Black.copy(alpha = 0.65f)
                ),
                startY = thumbY,
                endY = thumbY + thumbH
            )
            // Inset by 1 dp and shrunk by 2 dp so the highlight rim sits inside the thumb outline.
            drawRoundRect(
                brush = glassEdgeStroke,
                topLeft = Offset(trackLeft + thumbPadding + 1.dp.toPx(), thumbY + 1.dp.toPx()),
                size = androidx.compose.ui.geometry.Size(thumbW - 2.dp.toPx(), thumbH - 2.dp.toPx()),
                cornerRadius = CornerRadius(thumbW / 2f),
                style = Stroke(width = 1.8.dp.toPx())
            )

            // СВЕТОДИОД СТАТУСА
            val thumbCenterX = centerX
            // The LED bar sits 24 dp below the thumb's top. Its halo is the same bar grown by 3 dp
            // on each side and is drawn first, so the solid bar covers its centre.
            val statusLedW = 14.dp.toPx()
            val statusLedH = 3.5.dp.toPx()
            val liveStatusColor = when {
                isBusy -> FluxColors.SignalAmber
                isOn -> FluxColors.BioEmerald
                else -> Color(0xFF6E5C61)
            }
            // Ореол вокруг светодиода
            drawRoundRect(
                color = liveStatusColor.copy(alpha = 0.45f),
                topLeft = Offset(thumbCenterX - (statusLedW / 2) - 3.dp.toPx(), thumbY + 24.dp.toPx() - 3.dp.toPx()),
                size = androidx.compose.ui.geometry.Size(statusLedW + 6.dp.toPx(), statusLedH + 6.dp.toPx()),
                cornerRadius = CornerRadius(6.dp.toPx())
            )
            drawRoundRect(
                color = liveStatusColor,
                topLeft = Offset(thumbCenterX - (statusLedW / 2), thumbY + 24.dp.toPx()),
                size = androidx.compose.ui.geometry.Size(statusLedW, statusLedH),
                cornerRadius = CornerRadius(4.dp.toPx())
            )

            // Надпись состояния на ползунке
            val interfaceState = when {
                // The label names the action a toggle would take, or WAIT while busy.
                isBusy -> "WAIT"
                isOn -> "STOP"
                else -> "START"
            }

            // A platform Paint draws the label on the native canvas. textSize takes pixels, hence
            // the dp conversion, and CENTER alignment centres the text on thumbCenterX.
            val typographyPainter = Paint().apply {
                this.isAntiAlias = true
                this.textAlign = Paint.Align.CENTER
                this.color = android.graphics.Color.WHITE
                this.textSize = 12.5.dp.toPx()
                this.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                this.letterSpacing = 0.14f
            }
            // The y argument is the text baseline, 52 dp below the thumb's top.
            drawContext.canvas.nativeCanvas.drawText(
                interfaceState,
                thumbCenterX,
                thumbY + 52.dp.toPx(),
                typographyPainter
            )

            // Символ питания (81dp от верха ползунка)
            val powRadius = 11.dp.toPx()
            val powY = thumbY + 81.dp.toPx()
            val powColor = if (isOn) Color.White else Color(0xFFB0BCC8)
            // Angles start at 3 o'clock and grow clockwise, so a start of −55° with a 290° sweep
            // leaves a 70° gap centred at the top.
            drawArc(
                color = powColor,
                startAngle = -55f,
                sweepAngle = 290f,
                useCenter = false,
                topLeft = Offset(thumbCenterX - powRadius, powY - powRadius),
                size = androidx.compose.ui.geometry.Size(powRadius * 2, powRadius * 2),
                style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round)
            )
            // The bar runs from 2 dp above the ring's top down to 1 dp above its centre, passing
            // through the gap in the arc.
            drawLine(
                color = powColor,
                start = Offset(thumbCenterX, powY - powRadius - 2.dp.toPx()),
                end = Offset(thumbCenterX, powY - 1.dp.toPx()),
                strokeWidth = 2.2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
    }
}
