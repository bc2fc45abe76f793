/*
 * Shows a full-screen launch screen with the app icon, name, slogan and version, fades it in, and
 * after about 1.6 seconds hands over to MainActivity. Meanwhile a worker thread pings a report
 * endpoint, asks the update server for the newest version code and, if it is higher than the
 * installed one, offers a dialog that can download and install the new package. The flags
 * checking, downloading and paused and the updateDlg reference link these paths: the delayed
 * launcher keeps re-posting itself while any of them shows the user is busy, so MainActivity
 * starts only after the update flow settles.
 */
package com.welmevex.builder

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 启动页 —— 程序图标 + 程序名 + 标语 + 版本号，渐显动画，约 1.6 秒后进入主界面
 * （检查更新、更新框、下载或安装未完时等它们）。
 * 进入前上报一次日活并检查更新。
 */
class SplashActivity : Activity() {

    /**
     * Set on the UI thread just before a download thread starts and cleared by that thread in its
     * finally block; it blocks a second download and holds back the move to MainActivity.
     */
    private var downloading = false
    /**
     * True from the start of checkUpdateAndReport until its worker posts the reset to the UI
     * thread, whether the check succeeded or failed.
     */
    private var checking = false
    /**
     * Set in onPause and cleared in onResume; the launch loop treats a paused splash as busy.
     */
    private var paused = false
    /**
     * Holds whichever dialog was shown last, either the update offer or the install-permission
     * prompt; only its isShowing state is read, by the launch loop.
     */
    private var updateDlg: AlertDialog? = null

    companion object {
        // The system property lingma.update.base points the update check at another server
        // (the stand-in in stubs/); without it, the official address. It is read at each use.
        val OFFICIAL_BASE: String get() = System.getProperty("lingma.update.base") ?: "https://updates.example"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val dm = resources.displayMetrics
        val w = dm.widthPixels
        val h = dm.heightPixels

        // 渐变背景
        val bg = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Color.parseColor("#0d9488"), Color.parseColor("#0b3d34"))
        )

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = bg
            layoutParams = LinearLayout.LayoutParams(w, h)
        }

        // App 图标
        val icon = ImageView(this).apply {
            try {
                setImageDrawable(packageManager.getApplicationIcon(packageName))
            } catch (e: Exception) {
                setImageResource(android.R.drawable.sym_def_app_icon)
            }
        }
        // The icon is a square 30% of the screen width, e.g. 324 px on a 1080 px wide screen.
        val iconSize = (w * 0.30f).toInt()
        root.addView(icon, LinearLayout.LayoutParams(iconSize, iconSize))

        // 程序名
        val name = TextView(this).apply {
            text = "灵码"
            textSize = 34f
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        root.addView(name, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            // Vertical spacing scales with screen height, e.g. 3% of 2400 px gives a 72 px gap
            // above the name.
            topMargin = (h * 0.03f).toInt()
        })

        // 标语
        val slogan = TextView(this).apply {
            text = "手机端 · 中文可视编程"
            textSize = 15f
            setTextColor(Color.argb(200, 255, 255, 255))
            gravity = Gravity.CENTER
        }
        root.addView(slogan, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
        })

        // 版本号
        val ver = TextView(this).apply {
            // The "1.0.0" fallback is used only if the package lookup throws.
            text = "v" + try { packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) { "1.0.0" }
            textSize = 13f
            setTextColor(Color.argb(150, 255, 255, 255))
            gravity = Gravity.CENTER
        }
        root.addView(ver, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            // At 28% of the screen height, e.g. 672 px on a 2400 px tall screen, this margin
            // pushes the version label well below the slogan.
            topMargin = (h * 0.28f).toInt()
        })

        setContentView(root)
        try { actionBar?.hide() } catch (e: Exception) {}

        // 渐显
        root.alpha = 0f
        // The 500 ms fade ends well before the first launch attempt at 1,600 ms.
        root.animate().alpha(1f).setDuration(500).start()

        // 进主界面前：无感上报日活 + 弹更新
        try { checkUpdateAndReport() } catch (e: Exception) {}

        val handler = Handler(Looper.getMainLooper())
        // After 1,600 ms, and then every 300 ms while the update check runs, its dialogs show, the
        // update downloads or another screen (settings, the installer) is in front, unless the
        // splash is already finishing.
        handler.postDelayed(object : Runnable { override fun run() {
            // A finishing splash skips the wait so it still reaches startActivity and finish once;
            // otherwise the same Runnable re-posts itself, polling the flags rather than being
            // signalled.
            if (!isFinishing && (checking || updateDlg?.isShowing == true || downloading || paused)) { handler.postDelayed(this, 300); return }
            try {
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                finish()
            } catch (e: Exception) {
                finish()
            }
        } }, 1600)
    }

    override fun onPause() { super.onPause(); paused = true }

    override fun onResume() { super.onResume(); paused = false }

    /**
     * Converts dp to whole pixels by truncation, e.g. 8 dp at density 2.75 gives 22 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** 当前安装版本号，读取失败时为 0。 */
    private fun curCode(): Int =
        try { packageManager.getPackageInfo(packageName, 0).versionCode } catch (e: Exception) { 0 }

    /** 启动时上报日活 + 拉取更新信息；有新版则弹框提示、按框内提示下载更新包 → 安装。 */
    private fun checkUpdateAndReport() {
        // Set before the thread starts so the launch loop, first run 1,600 ms later, already sees
        // the check in progress.
        checking = true
        Thread {
            try {
                // 上报日活
                try {
                    // Opening the input stream is what sends this request; its result is ignored
                    // and any failure is swallowed so the update check below still runs.
                    val u = URL(OFFICIAL_BASE + "/api/report.php?pkg=com.welmevex.builder")
                    val c = u.openConnection() as HttpURLConnection
                    c.connectTimeout = 4000; c.readTimeout = 4000
                    c.inputStream?.close()
                } catch (_: Exception) {}

                // 拉更新信息
                val url = "$OFFICIAL_BASE/api/check_update.php?pkg=com.welmevex.builder&ver=" + curCode()
                val u = URL(url)
                val conn = u.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000; conn.readTimeout = 5000
                // An empty body makes JSONObject throw, which lands in the outer catch and skips
                // the update prompt.
                val txt = try { conn.inputStream?.bufferedReader()?.use { it.readText() } ?: "" } finally { conn.disconnect() }
                val o = JSONObject(txt)
                // A missing ver_code reads as 0, which is not greater than any positive installed
                // code, so no dialog appears.
                val ver = o.optInt("ver_code", 0)
                if (ver > curCode()) {
                    val dlUrl = o.optString("url", "")
                    val title = "发现新版本 " + o.optString("ver_name", "")
                    val body = o.optString("changelog", "")
                    // Dialogs must be built on the UI thread, so the parsed fields are handed over
                    // through runOnUiThread.
                    runOnUiThread { showUpdateDialog(title, body, dlUrl) }
                }
            } catch (_: Exception) {
            } finally { runOnUiThread { checking = false } }
        }.start()
    }

    private fun showUpdateDialog(title: String, body: String, url: String) {
        try {
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(24), dp(16), dp(24), dp(8))
            }
            box.addView(TextView(this).apply {
                text = "本次更新内容：\n\n" + body
                textSize = 14f; setTextColor(Color.parseColor("#333333"))
                setLineSpacing(0f, 1.35f)
            })
            // The dialog cannot be dismissed by back or an outside tap, so the user must pick a
            // button; "以后再说" just closes it, which lets the launch loop proceed.
            updateDlg = AlertDialog.Builder(this)
                .setTitle(title).setView(box)
                .setPositiveButton("立即更新") { _, _ -> downloadAndInstall(url) }
                .setNegativeButton("以后再说", null)
                .setCancelable(false)
                .show()
        } catch (_: Exception) {}
    }

    /** 下载 APK 到 App 私有目录，再拉起系统安装器安装。 */
    private fun downloadAndInstall(url: String) {
        // The checks run in order: blank URL, a download already running, the address filter, then
        // the install permission; each one stops with a toast or a prompt before anything is
        // fetched.
        if (url.isBlank()) { toast("下载地址缺失"); return }
        if (downloading) { toast("正在下载中，请稍候"); return }

        // 安全：只允许官方地址下的 .apk
        if (!url.startsWith("$OFFICIAL_BASE/") || !url.endsWith(".apk")) {
            toast("更新地址异常，已取消下载"); return
        }

        // 安装前校验是否已允许「安装未知应用」
        if (!packageManager.canRequestPackageInstalls()) {
            // Storing this prompt in updateDlg keeps the launch loop waiting while it is visible;
            // this call then returns without downloading.
            updateDlg = AlertDialog.Builder(this)
                .setTitle("需要安装权限")
                .setMessage("下载完成后需要安装新版本，请先允许「安装未知应用」。")
                .setPositiveButton("去开启") { _, _ ->
                    try {
                        startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + packageName)))
                    } catch (_: Exception) {}
                }
                .setNegativeButton("取消", null).show()
            return
        }

        val dlg = ProgressDialog(this).apply {
            setMessage("正在下载最新版…")
            setCancelable(false)
            show()
        }
        // Set on the UI thread before the worker starts, so a second tap and the launch loop see
        // it at once.
        downloading = true
        Thread {
            try {
                val u = URL(url)
                val conn = u.openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000; conn.readTimeout = 30_000
                // Every download overwrites the same file in the app's private files directory.
                val apkFile = File(filesDir, "lingma_update.apk")
                conn.inputStream.use { ins ->
                    FileOutputStream(apkFile).use { outs ->
                        val buf = ByteArray(8192)
                        var read: Int
                        while (ins.read(buf).also { read = it } != -1) {
                            outs.write(buf, 0, read)
                        }
                    }
                }
                // A file of 100,000 bytes or less counts as a failed download and is not parsed. A
                // larger one must parse as a package whose name equals this app's, otherwise it is
                // deleted.
                val archiveInfo = if (apkFile.length() > 100_000)
                    packageManager.getPackageArchiveInfo(apkFile.path, 0) else null
                if (apkFile.length() > 100_000 && archiveInfo?.packageName == packageName) {
                    runOnUiThread {
                        dlg.dismiss()
                        installApk(apkFile)
                    }
                } else if (apkFile.length() > 100_000) {
                    apkFile.delete()
                    runOnUiThread { dlg.dismiss(); toast("更新包校验失败，已取消安装") }
                } else {
                    runOnUiThread { dlg.dismiss(); toast("下载失败，请稍后重试") }
                }
            } catch (e: Exception) {
                runOnUiThread { dlg.dismiss(); toast("下载失败：" + (e.message ?: "")) }
            } finally {
                downloading = false
            }
        }.start()
    }

    /** 拉起系统安装器安装 APK（依赖已配置的 FileProvider，路径：<filesDir>/…）。 */
    private fun installApk(f: File) {
        try {
            // Only the bare file name goes into the URI, so the file must sit at the root of the
            // directory the provider exposes.
            val fileUri = Uri.parse("content://com.welmevex.builder.fileprovider/" + f.name)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, because it cannot read
                // the app's private files directly.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: Exception) {
            toast("无法安装，请到文件管理器打开下载的 APK")
        }
    }

    private fun toast(m: String) {
        // Toast failures are swallowed so a message can never crash the caller.
        try { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() } catch (e: Exception) {}
    }
}
