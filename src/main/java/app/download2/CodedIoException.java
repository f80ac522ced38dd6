/*
 * IOException that carries a numeric code and detail text; getMessage stays null.
 */
package app.download2;

import java.io.IOException;

public final class CodedIoException extends IOException {

    public final int code;

    public final String detail;

    public CodedIoException(String detail, int code) {
        this.code = code;
        this.detail = detail;
    }
}
