/*
 * Lists the four file chooser modes, each carrying an integer code equal to its declaration
 * position.
 */
package app.webview;

import companions.SharedCompanion;

public enum FileChooserMode {
    OPEN(0),
    OPEN_MULTIPLE(1),
    SAVE(2),
    UNKNOWN(3);

    public static final SharedCompanion FACTORY = new SharedCompanion(28);
    public final int code;

    private FileChooserMode(int code) {
        this.code = code;
    }

}
