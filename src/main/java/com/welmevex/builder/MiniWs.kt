/*
 * Minimal WebSocket client that runs each connection on its own background thread. start() opens a
 * TCP socket, wrapped in TLS for wss, sends the HTTP upgrade request and then loops reading
 * frames: text fragments go to onMsg, pings get a pong, and a close frame ends the loop. send()
 * and close() write masked frames from their own short-lived threads, sharing out and the lock
 * with the reader's pong. Whatever ends the reader thread, its finally runs cleanup, which closes
 * the socket and calls onClose, even after onError.
 */
package com.welmevex.builder

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class MiniWs(
    private val url: String,
    private val onOpen: () -> Unit,
    private val onMsg: (String) -> Unit,
    private val onClose: () -> Unit,
    private val onError: (String) -> Unit
) {
    private var socket: Socket? = null
    /**
     * Stays null until the connection is made, so sendFrame silently drops frames sent before
     * that.
     */
    private var out: OutputStream? = null
    /**
     * True from the successful handshake until a close frame, close() or end of stream; it also
     * decides whether a caught exception is reported.
     */
    private var running = false
    /**
     * Serializes every sendFrame call so that the header and payload of two frames never
     * interleave on out.
     */
    private val lock = Any()

    fun start() {
        Thread {
            var opened = false
            try {
                val u = URI(url)
                val secure = u.scheme == "wss"
                val host = u.host
                val port = if (u.port > 0) u.port else if (secure) 443 else 80
                val s = Socket()
                s.connect(InetSocketAddress(host, port), 10000)
                socket = if (secure) {
                    val f = SSLSocketFactory.getDefault() as SSLSocketFactory
                    // Layers TLS over the already connected socket; autoClose true means closing
                    // the TLS socket also closes s.
                    val ss = f.createSocket(s, host, port, true) as SSLSocket
                    // Turns on hostname checking against the certificate; a failure to set it is
                    // ignored.
                    try { val p = ss.sslParameters; p.endpointIdentificationAlgorithm = "HTTPS"; ss.sslParameters = p } catch (_: Exception) {}
                    ss.startHandshake()
                    ss
                } else s
                out = socket!!.getOutputStream()
                // With a 60-second read timeout, a silent server makes read throw, which reaches
                // onError because running is true.
                try { socket!!.soTimeout = 60000 } catch (_: Exception) {}
                val inp = socket!!.getInputStream()
                val key = Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })
                val path = if (u.path.isEmpty()) "/" else u.path
                val query = if (u.query != null) "?" + u.query else ""
                val req = "GET $path$query HTTP/1.1\r\nHost: $host:$port\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n"
                out!!.write(req.toByteArray()); out!!.flush()
                val status = readLine(inp)
                // Returning here still runs the finally block, so onClose follows this onError.
                if (!status.startsWith("HTTP/1.1 101")) { onError("连接失败: $status"); return@Thread }
                var line: String
                // Skips the response headers up to the blank line.
                do { line = readLine(inp) } while (line.isNotEmpty())
                running = true; opened = true; onOpen()
                val text = ByteArrayOutputStream()
                while (running) {
                    val b0 = inp.read(); if (b0 < 0) break
                    val b1 = inp.read(); if (b1 < 0) break
                    // The low nibble of b0 is the opcode, and its high bit is FIN.
                    val opcode = b0 and 0x0F
                    val masked = (b1 and 0x80) != 0
                    // 126 means a 16-bit big-endian length follows, 127 a 64-bit one; b1 = 0x7E
                    // followed by 0x01 0x00 gives 256.
                    var len = (b1 and 0x7F).toLong()
                    if (len == 126L) { len = ((inp.read() shl 8) or inp.read()).toLong() }
                    else if (len == 127L) { var l = 0L; for (i in 0 until 8) l = (l shl 8) or inp.read().toLong(); len = l }
                    // A 4-byte mask key is read only when the server sets the mask bit.
                    val mask = if (masked) ByteArray(4).also { inp.read(it) } else null
                    // A 10,485,760-byte frame gets an 8,388,608-byte buffer, so only that much
                    // reaches onMsg.
                    val payload = ByteArray(len.toInt().coerceAtMost(8 * 1024 * 1024)) // 防止超大帧
                    var got = 0
                    // read may return fewer bytes than asked, so it is repeated until the buffer
                    // is full or the stream ends.
                    while (got < payload.size) { val r = inp.read(payload, got, payload.size - got); if (r < 0) break; got += r }
                    // The part past 8 MB is skipped, so the next frame header is read where it
                    // starts.
                    var rest = len - payload.size
                    while (rest > 0) { val k = inp.skip(rest); if (k <= 0) break; rest -= k }
                    // Unmasks by XOR with the key bytes in turn.
                    if (mask != null) { for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte() }
                    // Opcodes other than 0, 1, 8 and 9 are ignored.
                    when (opcode) {
                        // 文本帧: fragments are joined until the frame with FIN.
                        0, 1 -> { text.write(payload); if ((b0 and 0x80) != 0) { onMsg(String(text.toByteArray(), Charsets.UTF_8)); text.reset() } }
                        // The loop ends here, and cleanup then closes the socket.
                        8 -> running = false                        // 关闭
                        9 -> synchronized(lock) { sendFrame(10, ByteArray(0)) } // ping → pong
                    }
                }
            } catch (e: Exception) {
                // After close() set running to false, the closed socket's exception is no error.
                if (running || !opened) onError(e.message ?: "连接失败")
            } finally { cleanup() }
        }.start()
    }

    /**
     * Each call starts its own thread, so two quick sends may reach the lock, and the wire, in
     * either order; errors are swallowed.
     */
    fun send(msg: String) {
        Thread { synchronized(lock) { try { sendFrame(1, msg.toByteArray(Charsets.UTF_8)) } catch (_: Exception) {} } }.start()
    }

    /**
     * Setting running first keeps the reader from reporting the exception caused by the socket
     * closing, and its finally then calls onClose.
     */
    fun close() {
        running = false
        Thread { try { synchronized(lock) { sendFrame(8, ByteArray(0)) } } catch (_: Exception) {}; try { socket?.close() } catch (_: Exception) {} }.start()
    }

    private fun cleanup() { running = false; try { socket?.close() } catch (_: Exception) {}; onClose() }

    /**
     * Callers hold lock; every frame is sent whole with FIN set and masked with a fresh random
     * key.
     */
    private fun sendFrame(opcode: Int, payload: ByteArray) {
        val o = out ?: return
        val mask = ByteArray(4).also { SecureRandom().nextBytes(it) }
        val h = ByteArrayOutputStream()
        h.write(0x80 or opcode) // FIN | opcode
        val len = payload.size
        // A 200-byte payload gets 0xFE, 0x00, 0xC8, because write(int) keeps only the low 8 bits.
        if (len < 126) h.write(0x80 or len)
        else if (len < 65536) { h.write(0x80 or 126); h.write(len shr 8); h.write(len) }
        else { h.write(0x80 or 127); for (i in 7 downTo 0) h.write(((len.toLong() shr (8 * i)) and 0xFF).toInt()) }
        h.write(mask)
        val masked = ByteArray(payload.size)
        for (i in payload.indices) masked[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        o.write(h.toByteArray()); o.write(masked); o.flush()
    }

    /**
     * Reads bytes up to LF, dropping CR and mapping each byte straight to a char; end of stream
     * returns what was read so far.
     */
    private fun readLine(inp: InputStream): String {
        val sb = StringBuilder()
        while (true) { val c = inp.read(); if (c < 0 || c == '\n'.code) break; if (c != '\r'.code) sb.append(c.toChar()) }
        return sb.toString()
    }
}
