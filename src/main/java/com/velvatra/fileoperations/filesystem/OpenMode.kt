package com.velvatra.fileoperations.filesystem

/** Where a path lives: UNKNOWN until resolved, then on disk, a media category or a USB drive. */
enum class OpenMode { UNKNOWN, FILE, CUSTOM, OTG }
