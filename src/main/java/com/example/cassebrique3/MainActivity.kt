package com.example.cassebrique3

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On dit à Android : "Utilise GameView pour cette page !"
        val gameView = GameView(this)
        // The game view fills the whole activity.
        setContentView(gameView)
    }
}
