/*
 * Unchecked exception type with no fields and only the default constructor.
 */
package app.download2;

public final class ExportException extends RuntimeException {
}
