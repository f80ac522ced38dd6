package app.download;

/**
 * String concatenation outlined by the compiler.
 */
public final class Texts {
    private Texts() {
    }

    public static String concat(String first, Object second, String third, String fourth) {
        // Null parts appear as "null". second is turned into text through its toString.
        return first + second + third + fourth;
    }
}
