package core

import java.util.TimeZone

/** The player backends and the clock's defaults, as stored in the settings. */
object PlayerType {
    @JvmStatic fun exoPlayerType() = "Exo Player"
    @JvmStatic fun vlcPlayerType() = "VLC Player"
    @JvmStatic fun purplePlayerType() = "Purple Player"
    @JvmStatic fun defaultPlayerType() = exoPlayerType()
    @JvmStatic fun firstTimeFormat() = "hh:mm a"
    @JvmStatic fun secondTimeFormat() = "HH:mm"
    @JvmStatic fun defaultTimeZone(): String = TimeZone.getDefault().id
}
