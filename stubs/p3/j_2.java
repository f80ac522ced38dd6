// Stand-in for the implementation of a one-String pigeon host method of the WebView plugin.
package p3;

public final class j_2 {
    private j_2() {
    }

    public static Object i(String value) {
        throw new UnsupportedOperationException("WebView plugin half: cookies, storage, client events, JS dialogs, file chooser, new windows, JS channel, downloads");
    }
}
