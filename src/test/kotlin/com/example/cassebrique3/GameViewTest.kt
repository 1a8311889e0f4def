/*
 * Runs MainActivity under Robolectric on a 1080x1920 screen and checks the game by drawing frames
 * and dispatching touches. Each view.draw call is one frame and advances the game by one step. The
 * frames helper returns the texts the canvas shadow recorded, and private GameView fields are read
 * and set by reflection. play puts the ball and bricks in a known state, catchPowerUp lands a drop
 * on the paddle, and nextGrid clears a level and reads the shape of the next grid.
 */
package com.example.cassebrique3

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ViewGroup
import com.example.cassebrique3.GameView.GameState.*
import com.example.cassebrique3.GameView.PowerUpType.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.math.abs
import kotlin.math.hypot

/** The game through MainActivity on a 1080x1920 screen; its private state is read by reflection. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class GameViewTest {
    /**
     * setup() takes the activity through create, start and resume, so the view is laid out before
     * any frame is drawn.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    /**
     * A 1x1 bitmap is enough because the tests read only the text events recorded by the shadow
     * canvas, not the pixels.
     */
    private val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
    /**
     * This is captured while the test instance is built, before any test changes state. It must
     * come after view and canvas because property initializers run in order.
     */
    private val firstScreen = frames()
    /**
     * The getters read the field on each access, so clearing or adding here changes the game's own
     * list.
     */
    private val bricks: ArrayList<GameView.Brick> get() = this["bricks"]
    private val powerUps: ArrayList<GameView.PowerUp> get() = this["powerUps"]

    /** Draws n frames and returns the texts that the last one shows. */
    private fun frames(n: Int = 1): List<String> {
        val shadow = shadowOf(canvas)
        // History is reset before each draw, so only the last frame's texts remain.
        repeat(n) { shadow.resetCanvasHistory(); view.draw(canvas) }
        return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text }
    }

    private fun touch(x: Float = 540f, y: Float = 1000f, action: Int = MotionEvent.ACTION_DOWN) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * getDeclaredField sees only fields declared on GameView itself, and an unknown name throws
     * NoSuchFieldException.
     */
    private fun field(name: String) = GameView::class.java.getDeclaredField(name).apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    private operator fun <T> get(name: String) = field(name).get(view) as T
    private operator fun set(name: String, value: Any) = field(name).set(view, value)

    /**
     * The default health of 1 means a single hit removes the brick.
     */
    private fun brick(left: Float, top: Float, points: Int = 10, health: Int = 1) =
        GameView.Brick(RectF(left, top, left + 100f, top + 38f), Color.RED, points, health)

    /** Play with the ball at (x, y) moving by (vx, vy), the given bricks and a far one, so the level goes on. */
    private fun play(x: Float, y: Float, vx: Float, vy: Float, vararg more: GameView.Brick) {
        this["gameState"] = PLAYING
        this["ballX"] = x; this["ballY"] = y; this["ballSpeedX"] = vx; this["ballSpeedY"] = vy
        // The far brick at (0, 140) keeps the list from emptying, so the level is never counted as
        // cleared.
        bricks.clear(); bricks.add(brick(0f, 140f)); bricks.addAll(more)
    }

    /** Drops a power-up just above the paddle and draws the frame it lands in. */
    private fun catchPowerUp(type: GameView.PowerUpType) {
        // The paddle's centre. The drop's bottom at 1615 sits just above the paddle top at 1620,
        // so one frame of falling reaches it.
        val x = this.get<Float>("paddleX") + this.get<Float>("paddleWidth") / 2
        powerUps.add(GameView.PowerUp(RectF(x - 25, 1565f, x + 25, 1615f), type))
        frames()
    }

    @Test
    fun startShowsLevelOneReadyToLaunch() {
        assertTrue(view is GameView)
        assertEquals(listOf("Score: 0", "Niveau: 1", "Vies: 3/5", "||", "Touche pour lancer"), firstScreen)
        assertEquals(18, bricks.size)
        assertEquals(READY, this["gameState"])
        assertEquals(1620f, this["paddleY"])
        assertEquals(1605f, this["ballY"])
        // The launch prompt blinks: it shows on frame 1, is hidden on frame 30 and shows again on
        // frame 60.
        assertFalse("Touche pour lancer" in frames(29))
        assertTrue("Touche pour lancer" in frames(30))
    }

    @Test
    fun tapLaunchesBallAt45DegreesUpward() {
        touch()
        assertEquals(PLAYING, this["gameState"])
        frames()
        val vy: Float = this["ballSpeedY"]
        assertEquals(1605f + vy, this["ballY"])
        assertEquals(-abs(this.get<Float>("ballSpeedX")), vy)
        // hypot(vy, vy) is |vy|·√2, so each component is about 4.95 and the launch speed is 7.
        assertEquals(7f, hypot(vy, vy), 0.001f)
    }

    @Test
    fun dragCentresPaddleInsideScreenAndTapInPlayMovesIt() {
        touch(300f, action = MotionEvent.ACTION_MOVE)
        frames()
        // The paddle is centred on the touch: 300 − 220/2 = 190, so it starts 220 wide. While
        // READY the ball follows it to x 300.
        assertEquals(190f, this["paddleX"])
        assertEquals(300f, this["ballX"])
        touch(5000f, action = MotionEvent.ACTION_MOVE)
        // The paddle is clamped at 1080 − 220 = 860.
        assertEquals(860f, this["paddleX"])
        touch(-50f, action = MotionEvent.ACTION_MOVE)
        assertEquals(0f, this["paddleX"])
        touch()
        // Once PLAYING, a plain tap also moves the paddle: 700 − 110 = 590.
        touch(700f)
        assertEquals(590f, this["paddleX"])
    }

    @Test
    fun topRightCornerPausesAndNextTapResumes() {
        touch()
        touch(1070f, 20f)
        assertEquals(PAUSED, this["gameState"])
        val y: Float = this["ballY"]
        assertTrue("PAUSE" in frames(10))
        // Ten paused frames leave the ball where it was.
        assertEquals(y, this["ballY"])
        touch()
        assertEquals(PLAYING, this["gameState"])
    }

    @Test
    fun brickHitScoresTenAndTurnsBallBack() {
        // The ball at x 550 lies within the brick's span of 500 to 600 and rises toward its bottom
        // edge at 188.
        play(550f, 200f, 0f, -7f, brick(500f, 150f))
        frames()
        assertEquals(10, this["score"])
        assertEquals(7f, this["ballSpeedY"])
        assertEquals(1, bricks.size)
    }

    @Test
    fun ballBouncesOffSideAndTopWalls() {
        play(10f, 900f, -7f, 0f)
        frames()
        assertEquals(7f, this["ballSpeedX"])
        play(540f, 10f, 0f, -7f)
        frames()
        assertEquals(7f, this["ballSpeedY"])
        play(1060f, 1600f, 7f, 7f)
        this["paddleX"] = 860f
        // Either the right wall or the paddle dome turns the ball left.
        frames(2)
        assertTrue(this.get<Float>("ballSpeedX") < 0)
    }

    @Test
    fun armouredBrickTakesThreeHitsAndGivesFifty() {
        val armoured = brick(500f, 150f, 50, 3)
        play(480f, 170f, 7f, -7f, armoured)
        frames(3)
        // A side hit flips only the horizontal speed, from 7 to −7, and takes one health point.
        assertEquals(listOf(2, -7f, -7f), listOf<Any>(armoured.health, this["ballSpeedX"], this["ballSpeedY"]))
        play(550f, 200f, 0f, -7f, armoured)
        frames()
        assertEquals(1, armoured.health)
        // Points are given only when health reaches zero: 0 after the second hit, 50 after the
        // third.
        assertEquals(0, this["score"])
        play(550f, 200f, 0f, -7f, armoured)
        frames()
        assertEquals(50, this["score"])
        assertFalse(armoured in bricks)
    }

    @Test
    fun domeSendsBallRightOfCentreToTheRightAtBaseSpeed() {
        play(600f, 1610f, 0f, 7f)
        // The paddle spans 430 to 650 with its centre at 540, so x 600 is right of centre.
        this["paddleX"] = 430f
        this["baseSpeed"] = 13f
        frames()
        val vx: Float = this["ballSpeedX"]
        val vy: Float = this["ballSpeedY"]
        assertTrue(vx > 0 && vy < 0)
        // After the bounce the speed equals baseSpeed (13), not the incoming 7. The ball is put
        // back 15 above the paddle top.
        assertEquals(13f, hypot(vx, vy), 0.001f)
        assertEquals(1605f, this["ballY"])
    }

    @Test
    fun baseSpeedRampsOnlyWhilePlayingUpTo13() {
        frames(10)
        assertEquals(7f, this["baseSpeed"])
        play(540f, 900f, 0f, -1f)
        frames(10)
        // The gain of 0.00833 over 10 frames is about 0.000833 per frame, so going from 7 to 13
        // takes about 7200 frames.
        assertEquals(7.00833f, this["baseSpeed"], 0.00001f)
        this["baseSpeed"] = 13f
        frames()
        assertEquals(13f, this["baseSpeed"])
    }

    @Test
    fun powerUpFallingOntoPaddleActs() {
        play(540f, 900f, 0f, -1f)
        catchPowerUp(LIFE_UP)
        assertEquals(4, this["lives"])
        assertTrue(powerUps.isEmpty())
    }

    @Test
    fun powerUpsKeepTheirBounds() {
        play(540f, 900f, 0f, -1f)
        this["baseSpeed"] = 20f
        catchPowerUp(SPEED_UP)
        // SPEED_UP adds 2 even above 13.
        assertEquals(22f, this["baseSpeed"])
        this["baseSpeed"] = 7f
        catchPowerUp(SPEED_DOWN)
        assertEquals(6f, this["baseSpeed"])
        this["paddleWidth"] = 1020f
        catchPowerUp(PADDLE_GROW)
        assertEquals(1040f, this["paddleWidth"])
        this["paddleWidth"] = 120f
        catchPowerUp(PADDLE_SHRINK)
        assertEquals(100f, this["paddleWidth"])
        this["lives"] = 5
        catchPowerUp(LIFE_UP)
        assertEquals(5, this["lives"])
        catchPowerUp(FIREBALL)
        assertEquals(true, this["isFireball"])
        assertEquals(300, this["fireballTimer"])
        // A drop that falls past the bottom edge is removed without acting.
        powerUps.add(GameView.PowerUp(RectF(0f, 1915f, 50f, 1965f), LIFE_DOWN))
        frames()
        assertTrue(powerUps.isEmpty())
        assertEquals(5, this["lives"])
        this["lives"] = 1
        catchPowerUp(LIFE_DOWN)
        assertEquals(GAME_OVER, this["gameState"])
    }

    @Test
    fun fireballGoesThroughBricksAndEndsAfter300Frames() {
        play(540f, 900f, 0f, -1f, brick(480f, 870f), brick(520f, 880f))
        this["isFireball"] = true
        this["fireballTimer"] = 300
        frames()
        // Both overlapping bricks are destroyed while the vertical speed stays −1, so the fireball
        // does not bounce.
        assertEquals(1, bricks.size)
        assertEquals(-1f, this["ballSpeedY"])
        // Drops released by the broken bricks are cleared so they cannot land on the paddle.
        powerUps.clear()
        frames(298)
        assertEquals(true, this["isFireball"])
        // The first frame plus these 298 make 299 frames, so the fireball ends on the 300th.
        frames()
        assertEquals(false, this["isFireball"])
    }

    @Test
    fun lostBallCostsLifeLastLifeEndsGameAndTapRestarts() {
        play(540f, 1910f, 0f, 7f)
        frames()
        assertEquals(2, this["lives"])
        assertEquals(READY, this["gameState"])
        play(540f, 1910f, 0f, 7f)
        this["lives"] = 1
        this["score"] = 120
        // The first frame loses the last life and the second draws the game-over screen.
        val screen = frames(2)
        assertEquals(GAME_OVER, this["gameState"])
        assertTrue("GAME OVER" in screen && "Score final : 120" in screen)
        touch()
        // The tap resets score, lives and level and rebuilds the 18-brick grid.
        assertEquals(listOf(0, 3, 1, 18), listOf<Any>(this["score"], this["lives"], this["level"], bricks.size))
        assertEquals(READY, this["gameState"])
    }

    /** Clears the level reached and taps; returns the new grid's columns and rows. */
    private fun nextGrid(): Pair<Int, Int> {
        play(540f, 900f, 0f, -1f)
        bricks.clear()
        // Two frames are needed: the first finds the list empty and the second draws the banner.
        assertTrue("NIVEAU ${this.get<Int>("level")} TERMINÉ" in frames(2))
        assertEquals(LEVEL_CLEARED, this["gameState"])
        touch()
        // Distinct left edges count the columns and distinct top edges count the rows.
        return bricks.map { it.rect.left }.distinct().size to bricks.map { it.rect.top }.distinct().size
    }

    @Test
    fun clearedLevelTapBuildsTheNextOne() {
        assertEquals(6 to 4, nextGrid())
        assertEquals(2, this["level"])
        assertEquals(READY, this["gameState"])
    }

    @Test
    fun gridGrowsUpTo20ColumnsAnd16Rows() {
        this["level"] = 2
        // Starting from level 2, clearing builds level 3 with 7 columns and 5 rows.
        assertEquals(7 to 5, nextGrid())
        this["level"] = 40
        assertEquals(20 to 16, nextGrid())
        // 20 × 16 = 320, so the largest grid is full.
        assertEquals(320, bricks.size)
    }
}
