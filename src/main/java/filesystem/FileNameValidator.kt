package filesystem

object FileNameValidator {
    private const val RESERVED = "\\/:*?\"<>|"

    /** False when the name holds a character that file systems reserve or a control character. */
    @JvmStatic
    fun isValidFileName(name: String): Boolean = name.none { it in RESERVED || it < ' ' }
}
