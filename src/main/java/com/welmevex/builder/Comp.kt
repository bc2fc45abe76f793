/*
 * Holds a mutable tree of UI component descriptions and converts it to and from org.json objects.
 * Each node carries geometry, styling and type-specific fields, plus child nodes, event scripts
 * keyed by event name, and free-form props. flatten, find and findParent walk the tree
 * depth-first. copy duplicates a whole subtree with new ids. toJson and fromJson use the same keys
 * and the same defaults as the constructor, so a key missing from the JSON gives the constructor's
 * default.
 */
package com.welmevex.builder

import org.json.JSONArray
import org.json.JSONObject

/** 通用组件树。type 为组件类型；其余字段按需使用（容器组件可带 children）。 */
class Comp(
    var id: String = "",
    var type: String = "text",
    var name: String = "",
    var x: Float = 0f, var y: Float = 0f, var w: Float = 120f, var h: Float = 40f,
    var text: String = "", var fontSize: Float = 14f, var color: String = "#111827", var bg: String = "#ffffff",
    var radius: Float = 0f, var placeholder: String = "", var src: String = "", var script: String = "",
    var scale: String = "裁剪居中",
    var orientation: String = "垂直",   // 布局方向
    var options: String = "",           // spinner / radio 选项
    var maxv: Float = 100f,             // seekbar 最大值
    var cur: String = "",               // seekbar 当前值（字符串保存）
) {
    var children: MutableList<Comp> = mutableListOf()
    /** 已绑定的事件脚本：key=事件名, value=脚本 */
    var events: MutableMap<String, String> = mutableMapOf()
    /** 自定义属性 */
    var props: MutableMap<String, String> = mutableMapOf()

    /**
     * The match is exact and case-sensitive against a list built on each call. For example, "card"
     * counts as a container, but "Card" does not.
     */
    fun isLayout() = type in listOf("layout", "relative", "vscroll", "hscroll", "scroll", "frame", "grid", "gridlist", "viewpager", "card", "list")
    fun isInteract() = type in listOf("switch", "checkbox", "seekbar", "spinner", "radio")

    /**
     * Lists nodes in pre-order, with each parent before its descendants: a root with child A,
     * where A holds B, yields [root, A, B].
     */
    fun flatten(): List<Comp> {
        return mutableListOf(this).apply { children.forEach { addAll(it.flatten()) } }
    }

    /** 找 [id] 的父容器（若自身就是父则返回自身）。 */
    fun findParent(id: String): Comp? {
        // Direct children are checked before recursing, so the nearest enclosing node is returned.
        // The result is null when the id belongs to the receiver itself or is absent.
        if (children.any { it.id == id }) return this
        for (c in children) c.findParent(id)?.let { return it }
        return null
    }

    /**
     * Returns the first pre-order match, including the receiver. With duplicate ids, later matches
     * are never reached.
     */
    fun find(id: String): Comp? {
        if (this.id == id) return this
        for (c in children) c.find(id)?.let { return it }
        return null
    }

    /** 深拷贝（生成新的 id）。 */
    fun copy(): Comp {
        // The id is "c", then the current milliseconds in hex, then an integer from 0 to 9999.
        // Each recursive copy of a child builds its own id the same way.
        val newId = "c" + System.currentTimeMillis().toString(16) + (Math.random() * 10000).toInt()
        // Arguments are positional and must follow the constructor order. A new field has to be
        // added here, in toJson and in fromJson.
        val c = Comp(newId, type, name, x, y, w, h, text, fontSize, color, bg, radius, placeholder, src, script, scale, orientation, options, maxv, cur)
        children.forEach { c.children.add(it.copy()) }
        // New maps are filled entry by entry, so later edits to the copy's events or props do not
        // reach the source node.
        c.events.putAll(events)
        c.props.putAll(props)
        return c
    }

    // JSON 序列化
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("type", type); put("name", name)
        put("orientation", orientation)
        put("x", x); put("y", y); put("w", w); put("h", h)
        put("text", text); put("fontSize", fontSize); put("color", color); put("bg", bg)
        put("radius", radius); put("placeholder", placeholder); put("src", src); put("script", script)
        put("scale", scale)
        put("options", options); put("maxv", maxv); put("cur", cur)
        // The events and props maps are written as nested objects, which fromJson reads back key
        // by key.
        put("events", JSONObject(events)); put("props", JSONObject(props))
        // Children are serialized recursively, so the nesting depth is kept in the "children"
        // array.
        val arr = JSONArray(); children.forEach { arr.put(it.toJson()) }; put("children", arr)
    }

    companion object {
        fun fromJson(o: JSONObject): Comp {
            val c = Comp(
                o.optString("id", ""), o.optString("type", "text"), o.optString("name", ""),
                o.optDouble("x", 0.0).toFloat(), o.optDouble("y", 0.0).toFloat(),
                o.optDouble("w", 120.0).toFloat(), o.optDouble("h", 40.0).toFloat(),
                o.optString("text", ""), o.optDouble("fontSize", 14.0).toFloat(),
                o.optString("color", "#111827"), o.optString("bg", "#ffffff"),
                o.optDouble("radius", 0.0).toFloat(), o.optString("placeholder", ""),
                o.optString("src", ""), o.optString("script", ""), o.optString("scale", "裁剪居中"),
                o.optString("orientation", "垂直"), o.optString("options", ""),
                o.optDouble("maxv", 100.0).toFloat(), o.optString("cur", ""),
            )
            // Each array element must be a JSON object, because getJSONObject throws for anything
            // else.
            o.optJSONArray("children")?.let { a -> for (i in 0 until a.length()) c.children.add(fromJson(a.getJSONObject(i))) }
            o.optJSONObject("events")?.let { e -> e.keys().forEach { k -> c.events[k] = e.optString(k, "") } }
            o.optJSONObject("props")?.let { e -> e.keys().forEach { k -> c.props[k] = e.optString(k, "") } }
            // 有 script 且“单击”事件为空时，把 script 作为“单击”事件
            if (c.script.isNotBlank() && c.events["单击"].isNullOrBlank()) c.events["单击"] = c.script
            return c
        }
    }
}
