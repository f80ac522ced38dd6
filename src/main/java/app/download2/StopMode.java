/*
 * Three stop modes, numbered by StopModeMap for switch statements.
 */
package app.download2;

public enum StopMode {
    NONE,
    PAUSE,
    CANCEL
}
