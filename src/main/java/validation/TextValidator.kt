package validation

object TextValidator {
    /** A check's outcome: state 0 is valid; otherwise messageRes says why not. */
    class ValidationResult(val state: Int = 0, val messageRes: Int = 0) {
        val isValid: Boolean get() = state == 0
    }
}
