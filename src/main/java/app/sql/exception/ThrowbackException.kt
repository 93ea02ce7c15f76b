/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package app.sql.exception

class ThrowbackException(message: String) : RuntimeException(message)
