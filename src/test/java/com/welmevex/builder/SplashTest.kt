/*
 * Tests SplashActivity's launch flow: the name, version and slogan, the 1.6 s wait before
 * MainActivity, and the update check. The check talks to an update server run as a separate java
 * process, whose address goes into the lingma.update.base system property. apk() builds a real
 * package with aapt, and server() starts the process, reads its port line and records it in procs.
 * stop() ends every process and clears the property after each test. The tests cover a failed
 * check, waiting on the update dialog, downloading and handing over a newer APK, an equal version,
 * and an APK of another package.
 */
package com.welmevex.builder

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    /**
     * Holds every process started by server(), so each can be destroyed after the test.
     */
    private val procs = mutableListOf<Process>()

    @After fun stop() { procs.forEach { it.destroy() }; System.clearProperty("lingma.update.base") }

    /** A real .apk of [pkg] made by aapt, padded past the 100,000-byte check. */
    private fun apk(pkg: String): File {
        val dir = Files.createTempDirectory("apk").toFile()
        File(dir, "AndroidManifest.xml").writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$pkg\" android:versionCode=\"2\"><application/></manifest>")
        // A fixed seed keeps the padding identical on each run, and 150,000 bytes is past the
        // 100,000-byte check.
        File(dir, "assets").mkdirs(); File(dir, "assets/pad.bin").writeBytes(Random(1).nextBytes(150_000))
        val out = File(dir, "new.apk")
        val p = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-A", "$dir/assets",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.path).inheritIO().start()
        assertEquals(0, p.waitFor())
        return out
    }

    /** Starts the stand-in update server of stubs/ and points the app at it. */
    private fun server(verCode: Int, apk: File): Process {
        val p = ProcessBuilder("java", "stubs/UpdateServer.java", "--ver-code", "$verCode", "--ver-name", "1.1.0",
            "--changelog", "修复了闪退", "--apk", apk.path).redirectErrorStream(true).start()
        procs += p
        // Blocks until the server prints its first line, port N; stderr is merged into this
        // stream.
        val port = p.inputStream.bufferedReader().readLine().removePrefix("port ")
        System.setProperty("lingma.update.base", "http://127.0.0.1:$port")
        return p
    }

    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    @Test fun launcherShowsNameAndVersionThenOpensMainAfterSlogan() {
        System.setProperty("lingma.update.base", "http://127.0.0.1:9")
        val t0 = android.os.SystemClock.uptimeMillis()
        val a = launch()
        val texts = a.window.decorView.texts()
        assertTrue(texts.contains("灵码")); assertTrue(texts.contains("v1.0.0")); assertTrue(texts.contains("手机端 · 中文可视编程"))
        // setup() itself lets some time pass (the fade-in); MainActivity opens 1.6 s after onCreate
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1550 - (android.os.SystemClock.uptimeMillis() - t0)))
        // 1550 ms minus the time setup() took stops just short of the 1.6 s mark, so no activity
        // may have started yet.
        assertNull(shadowOf(a).nextStartedActivity)
        // once the update check has failed (nothing listens on port 9)
        var next: Intent? = null
        // Idles in 100 ms steps while the check's thread fails in real time, until MainActivity
        // has been started.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); next = shadowOf(a).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        // The splash finishes itself once it has started MainActivity.
        assertTrue(a.isFinishing)
    }

    @Test fun splashWaitsForTheUpdateCheckAndItsDialog() {
        // Version code 2 is newer than the app's, so the update dialog appears.
        server(2, apk("com.welmevex.builder"))
        val a = launch()
        // Idles well past 1.6 s both before and after the dialog appears; while it is open the
        // splash must not move on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(a.isFinishing); assertNull(shadowOf(a).nextStartedActivity)
        // Declining lets the splash go on to MainActivity within 400 ms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun newerVersionDownloadsCheckedApkAndHandsItToInstaller() {
        val file = apk("com.welmevex.builder")
        val srv = server(2, file)
        val a = launch()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(d.window!!.decorView.texts().any { it.contains("修复了闪退") })
        assertEquals("发现新版本 1.1.0", shadowOf(d).title)
        // Allows package installs so that the positive button goes on to the download.
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var started: Intent? = null
        waitUntil { started = shadowOf(a).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        // The download is shared through the app's FileProvider as lingma_update.apk, and its
        // bytes must equal the served APK.
        assertEquals("content://com.welmevex.builder.fileprovider/lingma_update.apk", started!!.data.toString())
        assertEquals("application/vnd.android.package-archive", started!!.type)
        val bytes = a.contentResolver.openInputStream(started!!.data!!)!!.use { it.readBytes() }
        assertTrue(bytes.contentEquals(file.readBytes()))
        // the daily-active hit reached the server
        assertEquals("report com.welmevex.builder 1", srv.inputStream.bufferedReader().readLine())
    }

    @Test fun sameVersionShowsNoDialog() {
        server(1, apk("com.welmevex.builder"))
        launch()
        // A real sleep gives the check's thread time to finish before idling; an equal version
        // code must show no dialog.
        Thread.sleep(1500); idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun apkOfAnotherPackageIsDeleted() {
        // The version code is newer but the APK names another package; after the download, a toast
        // must appear, the file must be deleted and no installer started.
        server(5, apk("com.example.other"))
        val a = launch()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("更新包校验失败，已取消安装", ShadowToast.getTextOfLatestToast())
        assertFalse(File(a.filesDir, "lingma_update.apk").exists())
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
