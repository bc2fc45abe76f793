/*
 * Sorts files newest first by comparing their lastModified times in descending order.
 */
package com.welmevex.builder

import java.io.File
import java.util.Comparator

class ShowFilesHomeComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return b.lastModified().compareTo(a.lastModified())
    }
}
