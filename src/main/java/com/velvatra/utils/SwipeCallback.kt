package com.velvatra.utils

/** Told of swipes on the player (a field type only). */
interface SwipeCallback
