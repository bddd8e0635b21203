/*
 * Four source values, each carrying its lowercase string name in nm.
 */
package analytics

enum class SourceType(val nm: String) {
    INTERNAL("internal"),
    EXTERNAL("external"),
    DEVICE_TYPE("device_type"),
    SETTING("setting")
}
