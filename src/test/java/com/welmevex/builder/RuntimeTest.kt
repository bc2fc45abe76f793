/*
 * Runs demo projects in RuntimeActivity the way a user does, then checks script behaviour through
 * the activity's views, vars and runScript. project() builds and saves the project, and run()
 * opens it in MainActivity's editor, presses ▶ and builds RuntimeActivity from the intent
 * MainActivity started. The tests cover events, variables kept across screens, source files,
 * errors shown as toasts, and component commands. They also cover HTTP requests against a local
 * HttpServer, a WebSocket echo that wsEcho serves on a raw socket, file commands and bare
 * commands. Network callbacks finish on other threads, so those tests poll with waitUntil.
 */
package com.welmevex.builder

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RuntimeTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** A demo project whose first screen holds 文本1, 按钮1 and the given extra components and events. */
    private fun project(click: String? = null, load: String = "", extra: List<Comp> = emptyList(), files: Map<String, String> = emptyMap()): Project {
        val p = Project.create(ctx, "预览", "", "", "", "", "#2563eb")
        // comps[1] of a new project is 按钮1, so click becomes that button's 单击 event.
        if (click != null) p.comps[1].events["单击"] = click
        p.curScreen().events["载入"] = load
        p.curScreen().comps.addAll(extra)
        // Source files are written straight into the project's file directory before the save.
        files.forEach { (n, t) -> File(p.fileDir(ctx), n).writeText(t) }
        p.save(ctx); return p
    }

    /** Opens the project in the editor and presses ▶, as a user does. */
    private fun run(p: Project): RuntimeActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(ctx, MainActivity::class.java)).setup().get()
        // Reloads from storage so the editor opens exactly what project() saved.
        main.openEditor(Project.load(ctx, p.id)!!)
        main.window.decorView.click("▶")
        return Robolectric.buildActivity(RuntimeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Fails with a cast error if the named view is not a TextView.
     */
    private fun RuntimeActivity.text(name: String) = (views[name] as TextView).text.toString()

    @Test fun demoButtonSaysHello() {
        val rt = run(project())
        rt.window.decorView.click("点我试试")
        assertEquals("你好，灵码！", ShadowToast.getTextOfLatestToast())
    }

    @Test fun variablesLiveAcrossEventsAndScreens() {
        // Load sets 计数 to 5; the click adds 1 and jumps to 界面2, whose load event shows 计数6,
        // proving the variable kept its value across the screen change.
        val p = project("计数 = 计数 + 1\n跳转界面(界面2)", "计数 = 5")
        p.screens += Screen("s2", "界面2").apply { comps += Comp("c9", "text", "标题"); events["载入"] = "设置文本(标题, \"计数\" + 计数)" }
        p.save(ctx)
        val rt = run(p)
        rt.views["按钮1"]!!.performClick(); idle()
        assertEquals("计数6", rt.text("标题"))
        // Numbers come back as Float, hence 6f rather than 6.
        assertEquals(6f, rt.vars["计数"])
        // Going back must show the first screen again with 文本1's original text.
        rt.runScript("返回上一页")
        assertEquals("Hello world", rt.text("文本1"))
    }

    @Test fun sourceFilesRunInNameOrderAtStartAndThroughRunSource() {
        // a.z runs before b.z by name, giving ab before the load event shows it; the click runs b
        // once more, giving abb.
        val rt = run(project("运行源码(b)", "设置文本(文本1, 来源)", files = mapOf("b.z" to "来源 = 来源 + \"b\"", "a.z" to "来源 = \"a\"")))
        assertEquals("ab", rt.text("文本1"))
        rt.views["按钮1"]!!.performClick(); idle()
        assertEquals("abb", rt.vars["来源"])
    }

    @Test fun inputTextEventsFire() {
        val input = Comp("c7", "input", "输入框1").apply { events["文本内容改变前"] = "前 = 1"; events["文本内容改变时"] = "时 = 1"; events["文本内容改变后"] = "设置文本(文本1, 获取文本(输入框1))" }
        val rt = run(project(extra = listOf(input)))
        (rt.views["输入框1"] as EditText).setText("小明"); idle()
        assertEquals("小明", rt.text("文本1"))
        // The before-change and during-change events each set their variable to 1 while the text
        // changes.
        assertEquals(listOf(1f, 1f), listOf(rt.vars["前"], rt.vars["时"]))
    }

    @Test fun scriptErrorGoesToErrAndTheAppGoesOn() {
        val rt = run(project("乱写(1)"))
        rt.views["按钮1"]!!.performClick(); idle()
        // The unknown function only produces a toast; the next script's first line still takes
        // effect before its second line fails on a missing component.
        assertEquals("脚本错误：未知函数: 乱写", ShadowToast.getTextOfLatestToast())
        rt.runScript("设置文本(文本1, \"还活着\")\n设置文本(不存在, 1)")
        assertEquals("还活着", rt.text("文本1"))
        assertEquals("脚本错误：找不到组件: 不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test fun componentCommandsAndInput() {
        val sw = Comp("c7", "switch", "开关1", text = "通知")
        val rt = run(project(extra = listOf(sw)))
        // width -1 is read back as -1f and is applied as MATCH_PARENT; 隐藏 sets the view to GONE.
        rt.runScript("设置值(开关1, 真)\n开 = 获取值(开关1)\n设置属性(按钮1, \"width\", -1)\n宽 = 获取属性(按钮1, width)\n隐藏(文本1)")
        assertEquals(true, rt.vars["开"]); assertEquals(-1f, rt.vars["宽"])
        assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, rt.views["按钮1"]!!.layoutParams.width)
        assertEquals(View.GONE, rt.views["文本1"]!!.visibility)
        // 输入 opens a dialog, and 名字 is only set once its positive button is clicked, so the text
        // is checked after the click and idle().
        rt.runScript("名字 = 输入(\"你叫什么\")\n设置文本(按钮1, \"你好\" + 名字)")
        (dialog() as AlertDialog).apply { root().all().filterIsInstance<EditText>().single().setText("小红"); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }; idle()
        assertEquals("你好小红", rt.text("按钮1"))
    }

    @Test fun webCommandsComeBackOnTheUiThread() {
        // Port 0 lets the system pick a free port; the finally block stops the server even when an
        // assertion fails.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/hello") { ex -> val b = "{\"name\":\"灵码\"}".toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        srv.start()
        try {
            val base = "http://127.0.0.1:${srv.address.port}"
            val rt = run(project())
            // The two escaped strings are the success and failure scripts; the success script
            // reads name from 网络返回.
            rt.runScript("网络请求(\"GET\", \"$base/hello\", \"设置文本(文本1, 取json值(网络返回, \\\"name\\\"))\", \"设置文本(文本1, \\\"失败\\\")\")")
            // The request completes off the main thread, so the test polls until the callback
            // changes the text.
            waitUntil { rt.text("文本1") != "Hello world" }
            assertEquals("灵码", rt.text("文本1"))
            // /missing has no context, so the server answers 404 and the failure script shows
            // 失败404.
            rt.runScript("网络请求(\"GET\", \"$base/missing\", \"\", \"设置文本(文本1, \\\"失败\\\" + 状态码)\")")
            waitUntil { rt.text("文本1") != "灵码" }
            assertEquals("失败404", rt.text("文本1"))
            rt.runScript("获取网页(\"$base/hello\")")
            waitUntil { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null }
            assertEquals("{\"name\":\"灵码\"}", shadowOf(dialog() as AlertDialog).message.toString())
            // The target path is relative to the project's file directory, and its 下载 subfolder is
            // expected to be created.
            rt.runScript("下载文件(\"$base/hello\", \"下载/a.json\")")
            waitUntil { ShadowToast.getTextOfLatestToast() == "下载完成：a.json" }
            assertEquals("{\"name\":\"灵码\"}", File(rt.project.fileDir(rt), "下载/a.json").readText())
        } finally { srv.stop(0) }
    }

    /** A one-connection WebSocket echo on 127.0.0.1; without [echo] it only waits for the client to go. */
    private fun wsEcho(echo: Boolean = true): Int {
        // Backlog of 1 on loopback: one client is served, then the socket is closed.
        val ss = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Thread {
            ss.accept().use { s ->
                val ins = s.getInputStream(); val out = s.getOutputStream()
                // Reads byte by byte up to the blank line that ends the HTTP upgrade request.
                val head = StringBuilder(); while (!head.endsWith("\r\n\r\n")) head.append(ins.read().toChar())
                val key = Regex("Sec-WebSocket-Key: (\\S+)").find(head)!!.groupValues[1]
                // The accept value is the Base64 SHA-1 of the client key joined with the fixed
                // WebSocket GUID, as the handshake requires.
                val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
                out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
                while (echo) {
                    // Stops on end of stream or on a close frame, which is opcode 8 in the low
                    // four bits.
                    val b0 = ins.read(); if (b0 < 0 || b0 and 0x0f == 8) break
                    // Reads only the 7-bit length field, so only client frames of up to 125 bytes
                    // are handled, followed by the 4-byte mask.
                    val len = ins.read() and 0x7f; val mask = ins.readNBytes(4)
                    // Client frames are masked: payload byte i is XORed with mask[i % 4].
                    val p = ins.readNBytes(len).mapIndexed { i, b -> (b.toInt() xor mask[i % 4].toInt()).toByte() }.toByteArray()
                    // Replies unmasked as one final text frame (0x81) carrying the same payload.
                    out.write(byteArrayOf(0x81.toByte(), p.size.toByte())); out.write(p); out.flush()
                }
                // Drains input until the client closes, so the server never closes the connection
                // first.
                while (ins.read() >= 0) {}
            }
            ss.close()
        }.start()
        return ss.localPort
    }

    @Test fun webSocketConnectSendAndReceive() {
        val rt = run(project())
        // The three scripts run on open, on message and on the last event, which is left empty; on
        // open, 连接状态 must read 成功.
        rt.runScript("ws连接(\"ws://127.0.0.1:${wsEcho()}/\", \"设置文本(文本1, 连接状态)\", \"设置文本(文本1, \\\"收到\\\" + 消息内容)\", \"\")")
        waitUntil { rt.text("文本1") == "成功" }
        rt.runScript("ws发送(\"你好\")")
        waitUntil { rt.text("文本1") == "收到你好" }
        rt.runScript("ws关闭()")
    }

    @Test fun closingTheWebSocketOnPurposeIsNoError() {
        val events = LinkedBlockingQueue<String>()
        // Uses MiniWs directly, with each callback pushing into a queue; after a deliberate close
        // the next event must be close, not error.
        val ws = MiniWs("ws://127.0.0.1:${wsEcho(echo = false)}/", { events += "open" }, {}, { events += "close" }, { events += "error $it" })
        ws.start()
        assertEquals("open", events.poll(10, TimeUnit.SECONDS))
        ws.close()
        assertEquals("close", events.poll(10, TimeUnit.SECONDS))
    }

    @Test fun fileCommandsWorkOnTheProjectFiles() {
        val rt = run(project())
        // Each step builds on the last: b.txt is copied, then moved to c.txt, so the listing holds
        // a.txt and c.txt, and a.txt no longer exists once deleted.
        rt.runScript("写入文件(\"笔记/a.txt\", \"内容\")\n有 = 文件存在(\"笔记/a.txt\")\n大小 = 文件大小(\"笔记/a.txt\")\n复制文件(\"笔记/a.txt\", \"笔记/b.txt\")\n" +
            "移动文件(\"笔记/b.txt\", \"笔记/c.txt\")\n列表 = 文件列表(\"笔记\")\n读 = 读取文件(\"笔记/c.txt\")\n删除文件(\"笔记/a.txt\")\n还有 = 文件存在(\"笔记/a.txt\")")
        // 6L is the UTF-8 size of 内容: two characters of three bytes each.
        assertEquals(true, rt.vars["有"]); assertEquals(6L, rt.vars["大小"])
        assertEquals(listOf("a.txt", "c.txt"), rt.vars["列表"]); assertEquals("内容", rt.vars["读"]); assertEquals(false, rt.vars["还有"])
    }

    @Test fun bareCommandRuns() {
        val rt = run(project("横屏"))
        rt.views["按钮1"]!!.performClick(); idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rt.requestedOrientation)
        rt.runScript("竖屏")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rt.requestedOrientation)
        // Every known function name, checked on its own against the known list, must give no
        // error.
        assertTrue(Engine.KNOWN_FUNCS.all { rt.engine.check(it, Engine.KNOWN_FUNCS) == null })
    }
}
