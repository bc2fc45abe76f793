package com.welmevex.builder

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app in its host as the launcher does (not part of the test run):
 * `mvn test -Dtest=Launcher`. Each screen that opened is written to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    private fun png(v: View, name: String) {
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screens/$name.png")
    }

    @Test
    fun launch() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        png(splash.window.decorView, "1-splash")
        // The splash waits for its update check as well as for its 1.6 s.
        var next: Intent? = null
        while (next == null) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); next = shadowOf(splash).nextStartedActivity; Thread.sleep(20) }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        png(main.window.decorView, "2-home")
    }
}
