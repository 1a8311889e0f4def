package com.example.cassebrique3

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import com.example.cassebrique3.GameView.GameState.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The game through MainActivity on a 1080x1920 screen; its private state is read by reflection. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class GameViewTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    private val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
    private val firstScreen = frames()
    private val bricks: ArrayList<GameView.Brick> get() = this["bricks"]

    /** Draws n frames and returns the texts that the last one shows. */
    private fun frames(n: Int = 1): List<String> {
        val shadow = shadowOf(canvas)
        repeat(n) { shadow.resetCanvasHistory(); view.draw(canvas) }
        return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text }
    }

    private fun field(name: String) = GameView::class.java.getDeclaredField(name).apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    private operator fun <T> get(name: String) = field(name).get(view) as T

    @Test
    fun startShowsLevelOneReadyToLaunch() {
        assertTrue(view is GameView)
        assertEquals(listOf("Score: 0", "Niveau: 1", "Vies: 3/5", "||", "Touche pour lancer"), firstScreen)
        assertEquals(18, bricks.size)
        assertEquals(READY, this["gameState"])
        assertEquals(1620f, this["paddleY"])
        assertEquals(1605f, this["ballY"])
        assertFalse("Touche pour lancer" in frames(29))
        assertTrue("Touche pour lancer" in frames(30))
    }
}
