package app.webview;

/**
 * The WebChromeClient Dart creates. New-window requests are redirected through
 * ChromeClientDelegate; JS dialogs and the file chooser go to Dart in a later issue.
 */
public class WebChromeClientHost extends ChromeClientDelegate {
    public static int initMarker;
    public final WebViewHostApi api;

    public WebChromeClientHost(WebViewHostApi api) {
        this.api = api;
    }
}
