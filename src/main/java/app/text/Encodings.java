package app.text;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/**
 * The character sets the app names (kotlin.text.Charsets).
 */
public final class Encodings {
    public static final Charset UTF_8 = Charsets.UTF_8;

    /**
     * Private because the class only holds constants and is never instantiated.
     */
    private Encodings() {
    }
}
