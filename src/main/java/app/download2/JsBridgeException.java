/*
 * Unchecked exception with no message or cause and no fields.
 */
package app.download2;

public final class JsBridgeException extends RuntimeException {
}
