/*
 * Immutable record of a title, a detail text and a list of keys.
 */
package com.welmevex.builder

data class KbItem(val title: String, val detail: String, val keys: List<String>)
