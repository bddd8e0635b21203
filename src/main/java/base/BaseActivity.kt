package base

import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    /** Delivers a key press (down, then up) to this activity as if the user made it. */
    fun sendKeyEvent(keyCode: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }
}
