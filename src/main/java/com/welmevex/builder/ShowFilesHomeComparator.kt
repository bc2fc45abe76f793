package com.welmevex.builder

import java.io.File
import java.util.Comparator

class ShowFilesHomeComparator<T> : Comparator<File> {
    override fun compare(p0: File, p1: File): Int {
        // Arguments are swapped for newest first; missing files report 0 and sort last.
        return p1.lastModified().compareTo(p0.lastModified())
    }
}
