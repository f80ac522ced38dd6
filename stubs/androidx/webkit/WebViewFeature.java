// Stand-in for androidx.webkit's WebViewFeature.isFeatureSupported(String), the one-String static host call of the
// WebView plugin (ErrorToast.onMessage's default kind; channel WebViewFeature.isFeatureSupported). The served
// androidx.webkit (1.4.0) throws for the feature names it predates, so it cannot take this place. Without a WebView
// provider (Robolectric has none) only the features the framework itself offers are supported, from the API level
// that added them; every other feature, library-only ones included, is unsupported.
package androidx.webkit;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public final class WebViewFeature {
    private static final Map<String, Integer> FRAMEWORK_FEATURES = new HashMap<>();

    static {
        add(23, "VISUAL_STATE_CALLBACK", "OFF_SCREEN_PRERASTER", "RECEIVE_WEB_RESOURCE_ERROR", "RECEIVE_HTTP_ERROR",
                "WEB_RESOURCE_ERROR_GET_DESCRIPTION", "WEB_RESOURCE_ERROR_GET_CODE", "POST_WEB_MESSAGE",
                "CREATE_WEB_MESSAGE_CHANNEL", "WEB_MESSAGE_PORT_POST_MESSAGE", "WEB_MESSAGE_PORT_CLOSE",
                "WEB_MESSAGE_PORT_SET_MESSAGE_CALLBACK", "WEB_MESSAGE_CALLBACK_ON_MESSAGE");
        add(24, "DISABLED_ACTION_MODE_MENU_ITEMS", "SHOULD_OVERRIDE_WITH_REDIRECTS", "WEB_RESOURCE_REQUEST_IS_REDIRECT",
                "SERVICE_WORKER_BASIC_USAGE", "SERVICE_WORKER_CACHE_MODE", "SERVICE_WORKER_CONTENT_ACCESS",
                "SERVICE_WORKER_FILE_ACCESS", "SERVICE_WORKER_BLOCK_NETWORK_LOADS", "SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST");
        add(26, "SAFE_BROWSING_ENABLE", "GET_WEB_VIEW_CLIENT", "GET_WEB_CHROME_CLIENT");
        add(27, "START_SAFE_BROWSING", "SAFE_BROWSING_ALLOWLIST", "SAFE_BROWSING_PRIVACY_POLICY_URL", "SAFE_BROWSING_HIT",
                "SAFE_BROWSING_RESPONSE_BACK_TO_SAFETY", "SAFE_BROWSING_RESPONSE_PROCEED",
                "SAFE_BROWSING_RESPONSE_SHOW_INTERSTITIAL");
        add(28, "TRACING_CONTROLLER_BASIC_USAGE", "MULTI_PROCESS");
        add(29, "GET_WEB_VIEW_RENDERER", "WEB_VIEW_RENDERER_TERMINATE", "WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE", "FORCE_DARK");
        add(33, "ALGORITHMIC_DARKENING");
    }

    private static void add(int sdk, String... features) {
        for (String feature : features) FRAMEWORK_FEATURES.put(feature, sdk);
    }

    private WebViewFeature() {
    }

    /** Whether the WebView supports the feature (the feature name must not be null). */
    public static boolean isFeatureSupported(String feature) {
        Integer sdk = FRAMEWORK_FEATURES.get(feature.toString());
        // A name outside this table, a misspelt one included, gives false here, where the library
        // throws for names it does not know.
        return sdk != null && Build.VERSION.SDK_INT >= sdk;
    }
}
