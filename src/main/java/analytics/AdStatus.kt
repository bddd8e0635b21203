/*
 * Four ad states, each carrying its lowercase string name in nm.
 */
package analytics

enum class AdStatus(val nm: String) {
    REQUEST("request"),
    LOADED("loaded"),
    SHOW("show"),
    FAILED_TO_LOAD("failed_to_load")
}
