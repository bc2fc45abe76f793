/*
 * Holds one screen's components and event scripts, and converts them to and from JSON in the same
 * shape.
 */
package com.welmevex.builder

import org.json.JSONArray
import org.json.JSONObject

class Screen(var id: String = "s1", var name: String = "界面1") {
    var comps = mutableListOf<Comp>()
    var events = mutableMapOf<String, String>()
    fun toJson(): JSONObject { val arr = JSONArray(); comps.forEach { arr.put(it.toJson()) }; return JSONObject().apply { put("id", id); put("name", name); put("comps", arr); put("events", JSONObject(events)) } }
    companion object {
        /**
         * A missing id or name falls back to the constructor defaults, and a missing comps array
         * or events object leaves the list or map empty.
         */
        fun fromJson(o: JSONObject): Screen { return Screen(o.optString("id", "s1"), o.optString("name", "界面1")).apply {
            // getJSONObject throws if any entry in comps is not an object.
            val arr = o.optJSONArray("comps"); if (arr != null) for (i in 0 until arr.length()) comps.add(Comp.fromJson(arr.getJSONObject(i)))
            val ev = o.optJSONObject("events"); if (ev != null) { ev.keys().forEach { k -> events[k] = ev.optString(k, "") } }
        } }
    }
}
