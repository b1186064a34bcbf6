package user

/**
 * The author of a log record.
 */
data class Author(val name: String)
