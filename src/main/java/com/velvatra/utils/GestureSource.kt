package com.velvatra.utils

/** What started the current gesture on the player. */
enum class GestureSource { SWIPE }
