/*
 * Mutable holder of an id, name, path and a type that defaults to "image".
 */
package com.welmevex.builder

class ProjFile(
    var id: String = "",
    var name: String = "",
    var path: String = "",
    var type: String = "image"
) {
}
