/*
 * Holds one app-builder project (its metadata, screens, tab entries and attached files) and stores
 * each project as its own JSON file under filesDir/projects, with attachments in a sibling
 * <id>_files directory. The companion loads, lists, creates, deletes and migrates these files, and
 * each of them goes through fromJson or save. fromJson also reads an older single-screen layout
 * into one screen. comps and events always read the screen chosen by curIdx through curScreen,
 * which clamps the index and never leaves the list empty.
 */
package com.welmevex.builder

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ============================================================
// 项目模型与项目列表(CRUD)
// 每个项目独立 JSON 文件，支持新建/切换/删除
// ============================================================
class Project {
    var id: String = ""
    var title: String = "我的应用"
    var pkg: String = ""
    var version: String = "1.0"
    var verCode: String = "1"
    var remark: String = ""
    var iconColor: String = "#2563eb"
    var iconPath: String = ""
    var screens: MutableList<Screen> = mutableListOf()
    var curIdx: Int = 0
    /**
     * Adds a default screen when the list is empty, so indexing cannot fail; curIdx is clamped,
     * e.g. curIdx 5 with 2 screens selects index 1.
     */
    fun curScreen(): Screen {
        if (screens.isEmpty()) screens.add(Screen("s1", "界面1"))
        return screens[curIdx.coerceIn(0, screens.size - 1)]
    }
    /**
     * Both getters go through curScreen, so changing curIdx changes what they return, and reading
     * them on an empty project adds the default screen.
     */
    val comps: List<Comp> get() = curScreen().comps
    val events: Map<String, String> get() = curScreen().events
    var tabs: MutableList<Pair<String, String>> = mutableListOf()
    var files: MutableList<ProjFile> = mutableListOf()
    /**
     * fillDemo sets this to 2 after adding c1 and c2; legacy loading falls back to the component
     * count.
     */
    var seq: Int = 0

    /**
     * Writes every persisted field except curIdx, so a loaded project starts at index 0; tabs
     * become objects with text and page keys.
     */
    fun toJson(): JSONObject {
        val sarr = JSONArray(); screens.forEach { sarr.put(it.toJson()) }
        val farr = JSONArray(); files.forEach { f -> farr.put(JSONObject().apply { put("id", f.id); put("name", f.name); put("path", f.path); put("type", f.type) }) }
        return JSONObject().apply {
            put("id", id); put("title", title); put("pkg", pkg); put("version", version)
            put("verCode", verCode); put("remark", remark); put("iconColor", iconColor)
            put("iconPath", iconPath)
            put("screens", sarr)
            put("tabs", JSONArray().apply { tabs.forEach { t -> put(JSONObject().put("text", t.first).put("page", t.second)) } })
            put("files", farr); put("seq", seq)
        }
    }

    /**
     * Creates the projects directory if needed, then overwrites <id>.json; its modification time
     * feeds getDateStr and list ordering.
     */
    fun save(ctx: Context) {
        val dir = File(ctx.filesDir, "projects"); if (!dir.exists()) dir.mkdirs()
        File(dir, "$id.json").writeText(toJson().toString())
    }

    /**
     * Creating the directory here is a side effect that sizeStr also triggers; delete removes the
     * same path.
     */
    fun fileDir(ctx: Context): File {
        val d = File(ctx.filesDir, "projects/${id}_files"); if (!d.exists()) d.mkdirs(); return d
    }

    /** 项目最近修改时间 yyyy-MM-dd */
    fun getDateStr(ctx: Context): String {
        val jf = File(ctx.filesDir, "projects/$id.json")
        return try { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(jf.lastModified())) } catch (e: Exception) { "" }
    }

    /** 项目占用空间 */
    fun sizeStr(ctx: Context): String {
        var total = 0L
        try {
            val jf = File(ctx.filesDir, "projects/$id.json")
            total += jf.length()
        } catch (e: Exception) { }
        try {
            val d = fileDir(ctx)
            // walkBottomUp visits the directory entries as well as the files, and their lengths
            // are summed too.
            d.walkBottomUp().forEach { total += it.length() }
        } catch (e: Exception) { }
        val kb = total / 1024.0
        // Truncates toward zero: 1536 bytes gives 1.5 and so "1KB", and anything under 1024 bytes
        // gives "0KB".
        return if (kb < 1.0) "0KB" else "${kb.toInt()}KB"
    }

    companion object {
        /**
         * Returns null both for a missing file and for one whose text is not valid JSON.
         */
        fun load(ctx: Context, id: String): Project? = try {
            val f = File(ctx.filesDir, "projects/$id.json")
            if (f.exists()) fromJson(JSONObject(f.readText())) else null
        } catch (e: Exception) { null }

        fun fromJson(o: JSONObject): Project {
            val p = Project()
            p.id = o.optString("id", ""); p.title = o.optString("title", "我的应用")
            p.pkg = o.optString("pkg", ""); p.version = o.optString("version", "1.0")
            p.verCode = o.optString("verCode", "1"); p.remark = o.optString("remark", "")
            p.iconColor = o.optString("iconColor", "#2563eb"); p.iconPath = o.optString("iconPath", "")
            p.seq = o.optInt("seq", 0)
            val sa = o.optJSONArray("screens")
            if (sa != null) { for (i in 0 until sa.length()) p.screens.add(Screen.fromJson(sa.getJSONObject(i))) }
            p.tabs.clear()
            val ta = o.optJSONArray("tabs")
            // A tabs array marks the current format; a missing text gets a default label numbered
            // from i + 1.
            if (ta != null) { for (i in 0 until ta.length()) { val t = ta.getJSONObject(i); p.tabs.add(Pair(t.optString("text", "页${i + 1}"), t.optString("page", ""))) } }
            else {
                // 旧格式：单界面，组件来自 root 树或 comps 数组
                val s1 = Screen("s1", "界面1")
                val rt = o.optJSONObject("root")
                // The root tree is used only when no comps array exists; layout nodes are dropped
                // and leaves are stacked, e.g. the third leaf lands at x 20, y 190.
                if (rt != null && o.optJSONArray("comps") == null) {
                    val tree = Comp.fromJson(rt); val leaves = tree.flatten().filter { !it.isLayout() }
                    leaves.forEachIndexed { i, c -> c.x = 20f; c.y = 30f + i * 80f }
                    s1.comps = leaves.toMutableList()
                } else {
                    val arr = o.optJSONArray("comps")
                    if (arr != null) { for (i in 0 until arr.length()) s1.comps.add(Comp.fromJson(arr.getJSONObject(i))) }
                }
                val ev = o.optJSONObject("events")
                if (ev != null) { val ks = ev.keys(); while (ks.hasNext()) { val k = ks.next(); s1.events[k] = ev.optString(k, "") } }
                // Keeps a stored positive seq, otherwise uses the component count, e.g. 3
                // components gives 3.
                p.seq = if (p.seq > 0) p.seq else s1.comps.size
                p.screens.add(s1)
            }
            val fa = o.optJSONArray("files")
            // Attachments with no type default to "image".
            if (fa != null) { for (i in 0 until fa.length()) { val f = fa.getJSONObject(i); p.files.add(ProjFile(f.optString("id", ""), f.optString("name", ""), f.optString("path", ""), f.optString("type", "image"))) } }
            return p
        }

        fun list(ctx: Context): List<Project> {
            val dir = File(ctx.filesDir, "projects"); if (!dir.exists()) return emptyList()
            // Newest first by file time; mapNotNull skips files that load cannot parse.
            return dir.listFiles { f -> f.name.endsWith(".json") }?.sortedByDescending { it.lastModified() }
                ?.mapNotNull { load(ctx, it.name.removeSuffix(".json")) } ?: emptyList()
        }

        fun create(ctx: Context, title: String, pkg: String, version: String, verCode: String, remark: String, iconColor: String): Project {
            val p = Project()
            p.id = "p" + System.currentTimeMillis().toString(16)
            p.title = title.ifBlank { "我的应用" }
            // A blank package gets 8 random hex digits appended to the fixed prefix.
            p.pkg = pkg.ifBlank { "com.welmevex.${(1..8).map { "0123456789abcdef"[(Math.random() * 16).toInt()] }.joinToString("")}" }
            p.version = version.ifBlank { "1.0" }; p.verCode = verCode.ifBlank { "1" }
            // fillDemo replaces any screens, and the project is written to disk before it is
            // returned.
            p.remark = remark; p.iconColor = iconColor; p.fillDemo(); p.save(ctx); return p
        }

        fun delete(ctx: Context, id: String) {
            val f = File(ctx.filesDir, "projects/$id.json"); if (f.exists()) f.delete()
            val fd = File(ctx.filesDir, "projects/${id}_files"); if (fd.exists()) fd.deleteRecursively()
        }

        fun migrateLegacy(ctx: Context) {
            val legacy = File(ctx.filesDir, "welmevex_project.json")
            if (!legacy.exists()) return
            try {
                val dir = File(ctx.filesDir, "projects")
                // If the projects directory already holds any file, the legacy file is deleted
                // without being imported.
                if (dir.exists() && dir.listFiles()?.isNotEmpty() == true) { legacy.delete(); return }
                val p = fromJson(JSONObject(legacy.readText()))
                if (p.id.isBlank()) p.id = "p" + System.currentTimeMillis().toString(16)
                if (p.title.isBlank()) p.title = "我的应用"
                p.save(ctx); legacy.delete()
            } catch (e: Exception) { legacy.delete() }
        }
    }

    fun fillDemo() {
        screens.clear()
        val s1 = Screen("s1", "界面1")
        s1.comps.add(Comp("c1", "text", "文本1", x = 50f, y = 100f, w = 275f, h = 46f, text = "Hello world", fontSize = 20f, color = "#1e293b", bg = "#00000000"))
        val b1 = Comp("c2", "button", "按钮1", x = 100f, y = 200f, w = 175f, h = 48f, text = "点我试试", fontSize = 15f, color = "#ffffff", bg = "#2563eb", radius = 10f)
        // The same script is stored both on the button and in its events map under one event key.
        b1.script = "提示(\"你好，灵码！\")"; b1.events["单击"] = b1.script; s1.comps.add(b1)
        screens.add(s1); seq = 2
    }

    /** 把存在的项目附件复制到目标目录，并把其路径改为 assets:文件名 */
    fun copyFilesTo(destDir: File) {
        // The path becomes assets:name only after a successful copy; missing sources and failed
        // copies keep their path. Existing targets are overwritten, and since files is changed in
        // place, a later save persists the new paths.
        files.forEach { f ->
            try {
                val src = File(f.path)
                if (src.exists()) { val dst = File(destDir, f.name); src.copyTo(dst, true); f.path = "assets:${f.name}" }
            } catch (e: Exception) { }
        }
    }
}
