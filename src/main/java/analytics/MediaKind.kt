/*
 * Three media kinds, each carrying its lowercase string name in nm.
 */
package analytics

enum class MediaKind(val nm: String) {
    VIDEO("video"),
    AUDIO("audio"),
    OTHER("other")
}
