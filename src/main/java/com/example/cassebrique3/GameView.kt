/*
 * Runs a brick-breaker game inside a single custom View. Each onDraw call counts a frame, runs
 * updatePhysics while playing, draws the scene and then calls invalidate to ask for the next
 * frame, so all motion is measured per frame and not per second. A GameState value decides what
 * each frame does. onTouchEvent moves the paddle and switches states on taps, while updatePhysics
 * and applyPowerUp switch states when lives run out or the level is cleared. Shared fields hold
 * the paddle, the ball, the bricks and the falling power-ups. loadLevel rebuilds the bricks and
 * resetBall puts the ball back on the paddle.
 */
package com.example.cassebrique3

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

class GameView(context: Context) : View(context) {

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        frameCount++

        if (gameState == GameState.INIT && width > 0) {
            // The width and height are zero until layout, so setup waits for the first frame with
            // a positive width. paddleY is set only here. fullReset then reaches loadLevel and
            // resetBall, which sizes the bricks from width and leaves the INIT state for READY.
            paddleY = height - 300f
            fullReset()
        }

        canvas.drawColor(Color.BLACK)

        when (gameState) {
            GameState.READY -> {
                // Before launch the ball follows the paddle each frame and sits on its top edge.
                ballX = paddleX + paddleWidth / 2f
                ballY = paddleY - ballRadius
                drawElements(canvas)
                // This makes the prompt blink: frames 0 to 29 show it, frames 30 to 59 hide it,
                // and so on.
                if ((frameCount / 30) % 2 == 0) drawTextCentered(canvas, "Touche pour lancer", Color.WHITE, 40f, -50f)
            }
            GameState.PLAYING -> {
                updatePhysics()
                drawElements(canvas)
            }
            GameState.PAUSED -> {
                drawElements(canvas)
                drawTextCentered(canvas, "PAUSE", Color.YELLOW, 120f, -50f)
                drawTextCentered(canvas, "Touche l'écran pour reprendre", Color.WHITE, 40f, 50f)
            }
            GameState.LEVEL_CLEARED -> {
                drawElements(canvas)
                drawTextCentered(canvas, "NIVEAU $level TERMINÉ", Color.GREEN, 80f, -50f)
                drawTextCentered(canvas, "Touche pour le niveau suivant", Color.WHITE, 40f, 50f)
            }
            GameState.GAME_OVER -> {
                drawElements(canvas)
                drawTextCentered(canvas, "GAME OVER", Color.RED, 120f, -50f)
                drawTextCentered(canvas, "Score final : $score", Color.WHITE, 60f, 50f)
                drawTextCentered(canvas, "Touche pour recommencer", Color.GRAY, 40f, 150f)
            }
            else -> {}
        }
        // This runs in every state, so frames keep coming while paused. Pausing only skips
        // updatePhysics.
        invalidate()
    }

    /**
     * Besides drawing, this refreshes paddleRect. The Paint is shared, so each section sets the
     * colour, style, alignment and size it relies on before drawing.
     */
    private fun drawElements(canvas: Canvas) {
        // --- 1. TEXTES ---
        paint.color = Color.WHITE
        paint.textSize = 40f

        paint.textAlign = Paint.Align.LEFT
        canvas.drawText("Score: $score", 20f, 60f, paint)

        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("Niveau: $level", width / 2f, 60f, paint)

        paint.color = Color.RED
        paint.textAlign = Paint.Align.RIGHT
        canvas.drawText("Vies: $lives/$maxLives", width - 100f, 60f, paint)

        // BOUTON PAUSE (VISUEL SIMPLE)
        paint.color = Color.WHITE
        // This only marks the pause area. The touch zone in onTouchEvent is the larger top-right
        // square of 150 by 150 pixels.
        canvas.drawText("||", width - 30f, 60f, paint)

        paint.textAlign = Paint.Align.LEFT

        // --- 2. BRIQUES ---
        for (b in bricks) {
            // Armoured bricks show grey while their health is above 1 and take their own colour on
            // their last hit point.
            paint.color = if (b.health > 1) Color.GRAY else b.color
            paint.style = Paint.Style.FILL
            canvas.drawRoundRect(b.rect, 15f, 15f, paint)
            paint.color = Color.BLACK
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f
            canvas.drawRoundRect(b.rect, 15f, 15f, paint)
        }

        // --- 3. BONUS ---
        paint.style = Paint.Style.FILL
        for (p in powerUps) {
            paint.color = p.type.color
            canvas.drawRoundRect(p.rect, 10f, 10f, paint)
            paint.color = Color.WHITE
            paint.textSize = 28f
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(p.type.letter, p.rect.centerX(), p.rect.centerY() + 10f, paint)
        }

        // --- 4. PALETTE EN ARCHE ---
        paint.color = Color.WHITE

        // Rectangle LOGIQUE (pour le code de collision)
        paddleRect.set(paddleX, paddleY, paddleX + paddleWidth, paddleY + paddleHeight)

        // Le Dôme (Capsule haute)
        // On dessine une demi-ellipse en haut
        val domeRect = RectF(paddleX, paddleY, paddleX + paddleWidth, paddleY + paddleHeight * 2)
        // A start angle of 180 with a sweep of 180 draws the upper half of an ellipse twice
        // paddleHeight tall, so the arch fills exactly the paddleRect band.
        canvas.drawArc(domeRect, 180f, 180f, false, paint)

        // Ligne grise fine sous la raquette
        paint.color = Color.DKGRAY
        paint.strokeWidth = 2f
        // The guide line is drawn 20 pixels below the bottom of the paddle.
        canvas.drawLine(
            0f, paddleY + paddleHeight + 20f,
            width.toFloat(), paddleY + paddleHeight + 20f,
            paint
        )


        // --- 5. BALLE ---
        paint.color = if (isFireball) Color.rgb(255, (frameCount * 15) % 255, 0) else Color.WHITE
        // In fireball mode the green channel cycles through the frames, giving a red-to-orange
        // flicker. For example, frame 10 gives a green value of 150.
        canvas.drawCircle(ballX, ballY, ballRadius, paint)
    }

    /**
     * Each frame runs these steps in order: speed ramp, fireball countdown, move, walls, paddle
     * bounce, bricks, power-ups, and then the level-clear check.
     */
    private fun updatePhysics() {
        // Going from 7 to 13 at this increment takes about 7200 frames. The ramp only changes
        // baseSpeed; the current velocity takes the new speed at the next paddle bounce or ball
        // reset.
        if (baseSpeed < targetBaseSpeed) baseSpeed += speedIncrement
        if (isFireball) {
            // A fireball set by applyPowerUp lasts 300 frames.
            fireballTimer--
            if (fireballTimer <= 0) isFireball = false
        }
        ballX += ballSpeedX; ballY += ballSpeedY

        // Using abs forces the ball back inward even if it is still past a side wall on the next
        // frame, so it cannot flip back and forth there.
        if (ballX - ballRadius < 0) ballSpeedX = abs(ballSpeedX)
        if (ballX + ballRadius > width) ballSpeedX = -abs(ballSpeedX)
        if (ballY - ballRadius < 0) ballSpeedY *= -1
        if (ballY + ballRadius > height) {
            // If a state change happens here, it takes effect from the next frame. The rest of
            // this call still runs.
            lives--
            if (lives <= 0) gameState = GameState.GAME_OVER else resetBall()
        }

        // --- COLLISION RAQUETTE (DOME) ---
        // On remet le rect logique au propre au cas où
        paddleRect.set(paddleX, paddleY, paddleX + paddleWidth, paddleY + paddleHeight)

        // intersect overwrites ballRect with the overlap, so a fresh rectangle is built for each
        // test.
        val ballRect = RectF(ballX - ballRadius, ballY - ballRadius, ballX + ballRadius, ballY + ballRadius)
        if (ballRect.intersect(paddleRect)) {
            // Le centre du rebond est placé sous la raquette, à paddleWidth
            // sous son bord bas : la normale dépend de la position horizontale de la balle.

            val simulatedCenterX = paddleX + paddleWidth / 2f
            // The pivot sits paddleWidth below the paddle bottom. For a paddle 220 wide, a ball
            // touching the top at its right end gives dx = 110 and dy = -260, which tilts the
            // normal about 23 degrees to the right.
            val simulatedCenterY = paddleRect.bottom + paddleWidth

            // 1. Vecteur direction
            var dx = ballX - simulatedCenterX
            var dy = ballY - simulatedCenterY
            // The pivot is at least 100 pixels below any ball that overlaps the paddle, so length
            // cannot be zero.
            val length = sqrt(dx * dx + dy * dy)
            dx /= length; dy /= length // Normalisé

            // 2. Réflexion
            val dot = ballSpeedX * dx + ballSpeedY * dy
            // This reflects the velocity across the normal using v minus 2 times (v dot n) times
            // n.
            ballSpeedX -= 2 * dot * dx
            ballSpeedY -= 2 * dot * dy

            // 3. Normalisation Vitesse
            val curSpeed = sqrt(ballSpeedX * ballSpeedX + ballSpeedY * ballSpeedY)
            // The speed is rescaled to baseSpeed. The guard that follows then replaces any
            // vertical speed slower than -4 (including downward speed) with -baseSpeed and keeps
            // X. For example, a result of (6.32, -3) becomes (6.32, -7), a total speed of about
            // 9.4.
            ballSpeedX = (ballSpeedX / curSpeed) * baseSpeed
            ballSpeedY = (ballSpeedY / curSpeed) * baseSpeed

            // Sécurité trigo majeure
            if (ballSpeedY > -4f) ballSpeedY = -baseSpeed

            // Lifting the ball clear of the paddle stops it from overlapping again next frame and
            // bouncing a second time.
            ballY = paddleRect.top - ballRadius
        }

        // An explicit iterator lets destroyed bricks be removed during the loop.
        val bIter = bricks.iterator()
        while (bIter.hasNext()) {
            val b = bIter.next()
            val ballRect = RectF(ballX-ballRadius, ballY-ballRadius, ballX+ballRadius, ballY+ballRadius)
            if (ballRect.intersect(b.rect)) {
                // ballRect now holds the overlap: narrower than tall means a side hit, which turns
                // the ball back horizontally. A fireball passes through bricks without bouncing.
                // With the break skipped below, it can destroy several bricks in one frame.
                if (!isFireball) { if (ballRect.width() < ballRect.height()) ballSpeedX *= -1 else ballSpeedY *= -1 }
                // Every overlap costs one hit point, so an armoured brick needs three hits,
                // including with a fireball.
                b.health--
                if (b.health <= 0) {
                    score += b.points
                    // There is a 20 percent chance of a drop: a 50 by 50 power-up of a random
                    // type, centred on the brick.
                    if (Random.nextInt(100) < 20) {
                        val type = PowerUpType.values().random()
                        powerUps.add(PowerUp(RectF(b.rect.centerX()-25, b.rect.centerY()-25, b.rect.centerX()+25, b.rect.centerY()+25), type))
                    }
                    bIter.remove()
                }
                if (!isFireball) break
            }
        }

        val pIter = powerUps.iterator()
        while (pIter.hasNext()) {
            val p = pIter.next()
            // Power-ups fall 8 pixels per frame. They are caught against this frame's paddleRect
            // and dropped once their top is below the screen.
            p.rect.offset(0f, 8f)
            if (RectF.intersects(p.rect, paddleRect)) {
                applyPowerUp(p.type)
                pIter.remove()
            }
            else if (p.rect.top > height) pIter.remove()
        }

        // This is checked after all the other steps, so it replaces any state set earlier in the
        // same frame.
        if (bricks.isEmpty()) gameState = GameState.LEVEL_CLEARED
    }

    /**
     * The speed changes are clamped between 6 and 22 and apply at the next paddle bounce or ball
     * reset.
     */
    private fun applyPowerUp(type: PowerUpType) {
        when (type) {
            PowerUpType.SPEED_UP -> baseSpeed = min(22f, baseSpeed * 1.2f)
            PowerUpType.SPEED_DOWN -> baseSpeed = max(6f, baseSpeed * 0.8f)
            // The paddle grows up to width minus 40 and is pulled left to stay on screen. With a
            // width of 1080 and the paddle at x 900, it grows to 300 wide and x becomes 780.
            PowerUpType.PADDLE_GROW -> { paddleWidth = min(width - 40f, paddleWidth + 80f); paddleX = min(paddleX, width - paddleWidth) }
            // Shrinking never moves the right edge outward, so no reposition is needed. For
            // example, 220 becomes 160 and then 100.
            PowerUpType.PADDLE_SHRINK -> paddleWidth = max(100f, paddleWidth - 60f)
            PowerUpType.LIFE_UP -> if (lives < maxLives) lives++
            PowerUpType.LIFE_DOWN -> { lives--; if (lives <= 0) gameState = GameState.GAME_OVER }
            PowerUpType.FIREBALL -> { isFireball = true; fireballTimer = 300 }
        }
    }

    /**
     * baseSpeed goes back to 7 only here. Moving to the next level through loadLevel keeps the
     * speed already reached.
     */
    private fun fullReset() { score = 0; lives = 3; level = 1; baseSpeed = 7f; loadLevel() }

    private fun loadLevel() {
        powerUps.clear(); bricks.clear()
        // There are 6 columns at levels 1 and 2, one more every two levels, up to 20. Rows grow by
        // one per level, up to 16. Level 5 gives 8 columns and 7 rows.
        val currentCols = min(20, 6 + (level - 1)/2)
        val currentRows = min(16, baseRows + (level - 1))
        val w = width.toFloat() / currentCols
        val h = 40f

        for (r in 0 until currentRows) {
            for (c in 0 until currentCols) {
                // Each brick is inset 2 pixels to leave gutters. Rows start at y = 140, below the
                // score line, with a 40-pixel pitch.
                val left = c * w + 2f
                val top = r * h + 140f
                // About 15 percent of bricks are armoured, with 3 hit points worth 50 points
                // instead of 1 worth 10.
                val isArmored = Random.nextInt(100) < 15
                val hp = if (isArmored) 3 else 1
                bricks.add(Brick(RectF(left, top, left + w - 2f, top + h - 2f),
                    listOf(Color.BLUE, Color.GREEN, Color.YELLOW, Color.RED).random(),
                    if (isArmored) 50 else 10, hp))
            }
        }
        resetBall()
    }

    /**
     * Every reset also restores the paddle to 220 wide and centres it, undoing any grow or shrink.
     * With baseSpeed 7, each velocity component is about 4.95.
     */
    private fun resetBall() {
        paddleWidth = 220f
        paddleX = width / 2f - paddleWidth / 2f
        ballX = paddleX + paddleWidth / 2f
        ballY = paddleY - ballRadius
        // The ball launches at 45 degrees, upward, to a random side, at baseSpeed.
        ballSpeedX = baseSpeed / sqrt(2f) * (if (Random.nextBoolean()) 1 else -1)
        ballSpeedY = -baseSpeed / sqrt(2f)
        isFireball = false
        gameState = GameState.READY
    }

    private fun drawTextCentered(canvas: Canvas, text: String, color: Int, size: Float, yOffset: Float = 0f) {
        paint.color = color
        paint.textSize = size
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(text, width / 2f, height / 2f + yOffset, paint)
    }

    /**
     * Returning true on the down event is what lets this View receive the move events that follow
     * in the gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (gameState == GameState.READY) {
                    gameState = GameState.PLAYING
                } else if (gameState == GameState.PLAYING) {
                    // Détection si clic sur le bouton PAUSE (Haut Droite)
                    if (event.y < 150f && event.x > width - 150f) {
                        // The pause zone covers the top 150 pixels of the rightmost 150 pixels.
                        gameState = GameState.PAUSED
                    } else {
                        // The paddle is centred on the tap and clamped to the range from 0 to
                        // width minus paddleWidth.
                        paddleX = min(max(0f, event.x - paddleWidth/2f), width - paddleWidth) // Téléportation initiale
                    }
                } else if (gameState == GameState.PAUSED) {
                    gameState = GameState.PLAYING
                } else if (gameState == GameState.GAME_OVER) {
                    fullReset()
                } else if (gameState == GameState.LEVEL_CLEARED) {
                    // The next level keeps the score, lives and baseSpeed, and only rebuilds the
                    // bricks and resets the ball.
                    level++
                    loadLevel()
                }
            }
            // Dragging also works in READY, so the ball moves with the paddle before launch. Drags
            // are ignored while paused.
            MotionEvent.ACTION_MOVE -> {
                // DÉPLACEMENT GLISSÉ (DRAG)
                if (gameState == GameState.PLAYING || gameState == GameState.READY) {
                    // On centre la raquette sous le doigt
                    paddleX = event.x - paddleWidth / 2f

                    // Sécurité : Empêcher la raquette de sortir de l'écran
                    if (paddleX < 0) paddleX = 0f
                    if (paddleX + paddleWidth > width) paddleX = width - paddleWidth
                }
            }
        }
        return true
    }

    /**
     * INIT lasts only until the first frame that has a nonzero width.
     */
    enum class GameState { INIT, READY, PLAYING, PAUSED, GAME_OVER, LEVEL_CLEARED }

    private var baseSpeed = 7f
    private val targetBaseSpeed = 13f
    /**
     * The per-frame amount added to baseSpeed until it reaches targetBaseSpeed.
     */
    private val speedIncrement = 0.000833f

    private var level = 1; private var lives = 3; private val maxLives = 5; private var score = 0
    private var isFireball = false; private var fireballTimer = 0; private var frameCount = 0
    private var baseRows = 3
    private var paddleX = 0f; private var paddleY = 0f
    private var paddleWidth = 220f
    private val paddleHeight = 40f

    private var ballX = 0f; private var ballY = 0f
    private var ballRadius = 15f
    /**
     * These starting values are replaced by resetBall before any play.
     */
    private var ballSpeedX = 7f; private var ballSpeedY = -7f
    private var gameState = GameState.INIT

    private val bricks = ArrayList<Brick>()
    private val powerUps = ArrayList<PowerUp>()

    // Rectangle logique pour le calcul des collisions physiques
    private var paddleRect = RectF()

    /**
     * A single Paint is reused by all drawing, so its settings carry over between calls.
     */
    private val paint = Paint()

    /**
     * rect serves both for drawing and for collision. health counts the hits left before removal.
     */
    data class Brick(val rect: RectF, var color: Int, val points: Int, var health: Int)
    /**
     * The colour and letter of each type are drawn on its falling tile.
     */
    enum class PowerUpType(val color: Int, val letter: String) {
        SPEED_UP(Color.CYAN, "V+"), SPEED_DOWN(Color.BLUE, "V-"),
        PADDLE_GROW(Color.GREEN, "R+"), PADDLE_SHRINK(Color.RED, "R-"),
        LIFE_UP(Color.MAGENTA, "+1"), LIFE_DOWN(Color.DKGRAY, "-1"),
        FIREBALL(Color.rgb(255, 140, 0), "FEU")
    }
    /**
     * rect is moved in place each frame with offset.
     */
    data class PowerUp(var rect: RectF, val type: PowerUpType)
}
