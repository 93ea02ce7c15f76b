/*
 * A field marker retained at runtime so reflection can detect it.
 */
package app.sql.annotation

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class NotNull
