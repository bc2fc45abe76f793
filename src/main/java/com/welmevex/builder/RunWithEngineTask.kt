/*
 * Wraps one runWithEngine call and its arguments in a Runnable so it can run later.
 */
package com.welmevex.builder

class RunWithEngineTask(
    private val activity: RuntimeActivity,
    private val name: String,
    private val path: String,
    private val title: String,
    private val text: String,
    private val params: Map<String, String>,
    private val engine: Engine,
    private val type: String,
    private val code: String
) : Runnable {
    override fun run() {
        // The stored arguments are passed on unchanged, in constructor order.
        activity.runWithEngine(name, path, title, text, params, engine, type, code)
    }
}
