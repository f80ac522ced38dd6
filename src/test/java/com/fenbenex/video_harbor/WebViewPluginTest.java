/*
 * Acts as the Dart side of the WebView plugin's pigeon channels. call() encodes an argument list
 * with the registrar's codec, sends it to a host channel, and idles until the decoded reply
 * arrives. dart() installs a fake Dart handler that records each host-to-Dart message and answers
 * with a fixed reply. Host objects are shared through reg.instanceManager: tests register views,
 * clients and managers under chosen ids and then pass the objects themselves as arguments. Host
 * failures show up either as error reply lists or as log lines under the PigeonProxyApiRegistrar
 * tag, which logs() gathers.
 */
package com.fenbenex.video_harbor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.*;

import app.bridge.InstanceManagerHolder;
import app.webview.*;

import java.lang.reflect.Proxy;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

import messagechannel.MessageCodec;
import messenger.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Plays Dart on the WebView plugin's pigeon channels. */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
    /**
     * P prefixes every channel name, and the rest is "Class.method".
     */
    static final String P = "dev.flutter.pigeon.webview_flutter_android.";
    /**
     * NONE stands for a reply with no body. This keeps null free to mean that no reply has come
     * yet.
     */
    static final Object NONE = new Object();
    /**
     * NIL, a one-element list holding null, is what a successful void host method answers. As a
     * Dart reply to onJsPrompt, it means no text.
     */
    static final List<Object> NIL = Collections.singletonList(null);
    static final String U = "https://a.test/", SYNC = "WebViewClient.setSynchronousReturnValueForShouldOverrideUrlLoading";
    MainActivity activity;
    BinaryMessenger messenger;
    InstanceManagerHolder reg;
    MessageCodec codec;
    WebViewHostApi api;

    @Before
    public void launch() {
        activity = AppHost.launch(new Intent()).get();
        messenger = activity.getFlutterEngine().getBinaryMessenger();
        reg = InstanceManagerHolder.instance;
        codec = reg.codec();
        api = new WebViewHostApi(reg);
    }

    /** Dart calls a host method; returns the decoded reply, or NONE when none came. */
    Object call(String method, Object... args) {
        // A null reference means "still waiting". A missing body is therefore mapped to NONE, so
        // idleUntil can stop as soon as any reply arrives.
        AtomicReference<Object> reply = new AtomicReference<>();
        messenger.sendFromDart(P + method, codec.encodeMessage(Arrays.asList(args)),
            b -> reply.set(b == null ? NONE : codec.decodeMessage(b)));
        DartSide.idleUntil(() -> reply.get() != null, 5000);
        return reply.get();
    }

    /** Dart's handler for a host-to-Dart call: records each message and answers with the reply. */
    List<List<?>> dart(String method, Object reply) {
        List<List<?>> got = Collections.synchronizedList(new ArrayList<>());
        // The handler asserts it runs on the main looper, so every test using dart() also checks
        // that the host sends on the main thread.
        messenger.setDartHandler(P + method, (b, r) -> {
            got.add((List<?>) codec.decodeMessage(b));
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            r.onResult(codec.encodeMessage(reply));
        });
        return got;
    }

    static List<Object> l(Object... v) { return Arrays.asList(v); }

    /**
     * The proxy answers getUrl with the parsed URL and getMethod with "GET". Any boolean method
     * returns true, and every other method returns an empty HashMap, such as for the request
     * headers.
     */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebViewPluginTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
            (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("getMethod") ? "GET"
                : m.getReturnType() == boolean.class ? (Object) true : new HashMap<>());
    }

    /**
     * Only messages under the registrar's tag are collected, in the order they were logged.
     */
    static List<String> logs() {
        List<String> text = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PigeonProxyApiRegistrar")) text.add(item.msg);
        return text;
    }

    WebViewClientHost client(long id) {
        // The default constructor registers a new host client under the given id, and the instance
        // is then read back from the manager.
        assertEquals(NIL, call("WebViewClient.pigeon_defaultConstructor", id));
        return (WebViewClientHost) reg.instanceManager.getInstance(id);
    }

    @Test
    public void cookies() {
        // The platform's singleton CookieManager is registered under id 7.
        assertEquals(NIL, call("CookieManager.instance", 7L));
        CookieManager cookies = CookieManager.getInstance();
        assertSame(cookies, reg.instanceManager.getInstance(7L));
        assertEquals(NIL, call("CookieManager.setCookie", cookies, U, "k=v"));
        assertEquals(l("k=v"), call("CookieManager.getCookies", cookies, U));
        WebView view = new WebView(activity);
        reg.instanceManager.addInstance(8L, view);
        assertEquals(NIL, call("CookieManager.setAcceptThirdPartyCookies", cookies, view, true));
        // removeAllCookies answers l(true). Afterwards getCookies answers NIL, meaning there is no
        // cookie string for U.
        assertEquals(l(true), call("CookieManager.removeAllCookies", cookies));
        assertEquals(NIL, call("CookieManager.getCookies", cookies, U));
    }

    @Test
    public void errorReplies() {
        call("CookieManager.instance", 7L);
        // Id 7 already holds the cookie manager, so registering storage under it fails. The error
        // text is at index 1 of the reply.
        List<?> repeated = (List<?>) call("WebStorage.instance", 7L);
        assertEquals("java.lang.IllegalArgumentException: Instance with identifier 7 already exists.", repeated.get(1));
        // A wrong argument throws before the try: no reply.
        assertSame(NONE, call("CookieManager.instance", 9));
        assertSame(NONE, call("CookieManager.setCookie", "no manager", U, "k=v"));
        // A plain WebViewClient is not a WebViewClientHost. SYNC on it answers with a
        // three-element error list whose first element is "IllegalStateException".
        reg.instanceManager.addInstance(10L, new WebViewClient());
        List<?> foreign = (List<?>) call(SYNC, reg.instanceManager.getInstance(10L), true);
        assertEquals("IllegalStateException", foreign.get(0));
        assertEquals(3, foreign.size());
    }

    @Test
    public void storageClientAndFeatures() {
        assertEquals(NIL, call("WebStorage.instance", 3L));
        assertTrue(reg.instanceManager.getInstance(3L) instanceof WebStorage);
        WebViewClientHost client = client(4L);
        // The reply is NIL, and the value is stored in
        // client.returnValueForShouldOverrideUrlLoading.
        assertEquals(NIL, call(SYNC, client, true));
        assertTrue(client.returnValueForShouldOverrideUrlLoading);
        assertEquals(l(true), call("WebViewFeature.isFeatureSupported", "VISUAL_STATE_CALLBACK"));
        assertEquals(l(false), call("WebViewFeature.isFeatureSupported", "PAYMENT_REQUEST"));
    }

    @Test
    public void clientEventsReachDart() {
        WebViewClientHost client = client(4L);
        WebView view = new WebView(activity);
        reg.instanceManager.addInstance(5L, view);
        String[] names = {"onReceivedClientCertRequest", "requestLoading", "onFormResubmission", "onReceivedSslError",
            "onReceivedRequestError", "onReceivedHttpError", "doUpdateVisitedHistory"};
        Map<String, List<List<?>>> got = new HashMap<>();
        // Every event channel, and the request announcement, gets a recorder that answers with an
        // empty list, which counts as success.
        for (String name : names) got.put(name, dart("WebViewClient." + name, l()));
        List<List<?>> requests = dart("WebResourceRequest.pigeon_newInstance", l());
        ClientCertRequest cert = new ClientCertRequest() {
            public String[] getKeyTypes() { return null; }
            public Principal[] getPrincipals() { return null; }
            public String getHost() { return null; }
            public int getPort() { return 0; }
            public void proceed(PrivateKey k, X509Certificate[] c) { }
            public void ignore() { }
            public void cancel() { }
        };
        WebResourceRequest req = request(U + "x");
        Message dontResend = Message.obtain(), resend = Message.obtain();
        SslErrorHandler ssl = new SslErrorHandler();
        SslError sslError = new SslError(3, (android.net.http.SslCertificate) null, U);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "lookup"; }
        };
        WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", 404, "Gone", null, null);
        client.onReceivedClientCertRequest(view, cert);
        client.shouldOverrideUrlLoading(view, req);
        client.onFormResubmission(view, dontResend, resend);
        client.onReceivedSslError(view, ssl, sslError);
        client.onReceivedError(view, req, error);
        client.onReceivedHttpError(view, req, response);
        client.doUpdateVisitedHistory(view, U + "y", true);
        // Row i holds the arguments that follow (client, view) for names[i], in the order the host
        // sends them. For example, onReceivedSslError sends (client, view, ssl, sslError).
        Object[][] expected = {{cert}, {req}, {dontResend, resend}, {ssl, sslError}, {req, error}, {req, response}, {U + "y", true}};
        for (int i = 0; i < names.length; i++) {
            List<Object> args = new ArrayList<>(l(client, view));
            args.addAll(Arrays.asList(expected[i]));
            // Each recorder must hold exactly one message equal to that full argument list.
            assertEquals(names[i], l(args), got.get(names[i]));
        }
        // The request's announcement carries its URL at index 1.
        assertEquals(U + "x", requests.get(0).get(1));
        // A client Dart does not know sends nothing.
        new WebViewClientHost(api).shouldOverrideUrlLoading(view, req);
        assertEquals(1, got.get("requestLoading").size());
    }

    @Test
    public void repliesToNewInstanceAndEvents() {
        WebViewClientHost client = client(4L);
        // In the first round, Dart answers with an empty list, meaning success. In the second, it
        // answers with an error list of code "c", message "m" and details "d".
        Object[] replies = {l(), l("c", "m", "d")};
        dart("WebResourceRequest.pigeon_newInstance", l());
        for (Object reply : replies) {
            dart("WebView.pigeon_newInstance", reply);
            dart("WebViewClient.requestLoading", reply);
            client.shouldOverrideUrlLoading(new WebView(activity), request(U));
        }
        // With both handlers removed, the next announcement cannot reach Dart and fails with a
        // connection error.
        messenger.setDartHandler(P + "WebView.pigeon_newInstance", null);
        messenger.setDartHandler(P + "WebViewClient.requestLoading", null);
        client.shouldOverrideUrlLoading(new WebView(activity), request(U));
        // Only the announcements' failures are logged; the code drops the events' results.
        List<String> logs = logs();
        // The two logs are the error "m" from the second round's WebView announcement and the
        // connection failure from the last call.
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).startsWith("PigeonException, Message: m,"));
        assertTrue(logs.get(1).startsWith("PigeonException, Message: Unable to establish connection on channel: '"
            + P + "WebView.pigeon_newInstance'."));
    }

    @Test
    public void jsDialogsAnsweredFromDart() {
        WebChromeClientHost chrome = new WebChromeClientHost(api);
        reg.instanceManager.addInstance(20L, chrome);
        WebView view = new WebView(activity);
        reg.instanceManager.addInstance(21L, view);
        List<List<?>> alerts = dart("WebChromeClient.onJsAlert", l());
        // The listener does nothing. An alert answered with an empty list ends with getResult()
        // true.
        JsPromptResult alert = new JsPromptResult(r -> { });
        assertTrue(chrome.onJsAlert(view, U, "hi", alert));
        assertEquals(l(l(chrome, view, U, "hi")), alerts);
        assertTrue(alert.getResult());
        // Each row gives the method, Dart's reply, the expected boolean result and the expected
        // prompt text. A result is cancelled exactly when the boolean is false; for example, NIL
        // for a prompt cancels it with null text.
        Object[][] cases = {{"onJsConfirm", l(true), true, null}, {"onJsConfirm", l(false), false, null},
            {"onJsPrompt", l("typed"), true, "typed"}, {"onJsPrompt", NIL, false, null}};
        for (Object[] c : cases) {
            dart("WebChromeClient." + c[0], c[1]);
            JsPromptResult result = new JsPromptResult(r -> { });
            assertTrue(c[0].equals("onJsConfirm") ? chrome.onJsConfirm(view, "u", "m", result)
                : chrome.onJsPrompt(view, "u", "m", "default", result));
            assertEquals(c[2], result.getResult());
            assertEquals(c[3], result.getStringResult());
            assertEquals(!(Boolean) c[2], shadowOf(result).wasCancelled());
        }
        // An error reply neither confirms nor cancels the dialog, and the failure message is
        // logged.
        dart("WebChromeClient.onJsConfirm", l("c", "failed", "d"));
        JsPromptResult failed = new JsPromptResult(r -> { });
        chrome.onJsConfirm(view, "u", "m", failed);
        assertFalse(failed.getResult() || shadowOf(failed).wasCancelled());
        assertTrue(logs().get(0).startsWith("PigeonException, Message: failed,"));
        // This host was never registered in the instance manager, and onJsAlert returns false for
        // it.
        assertFalse(new WebChromeClientHost(api).onJsAlert(view, "u", "m", alert));
    }

    @Test
    public void fileChooserGetsDartPaths() {
        WebChromeClientHost chrome = new WebChromeClientHost(api);
        reg.instanceManager.addInstance(20L, chrome);
        List<List<?>> params = dart("FileChooserParams.pigeon_newInstance", l());
        // Dart answers the chooser with two path strings, which are later expected back as Uris.
        dart("WebChromeClient.onShowFileChooser", l(l("content://x/1", "file:///a")));
        WebChromeClient.FileChooserParams chooser = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        List<Uri[]> chosen = new ArrayList<>();
        // While returnValueForOnShowFileChooser is false, the method returns false and the
        // callback gets nothing.
        assertFalse(chrome.onShowFileChooser(new WebView(activity), chosen::add, chooser));
        assertTrue(chosen.isEmpty());
        chrome.returnValueForOnShowFileChooser = true;
        assertTrue(chrome.onShowFileChooser(new WebView(activity), chosen::add, chooser));
        assertArrayEquals(new Uri[]{Uri.parse("content://x/1"), Uri.parse("file:///a")}, chosen.get(0));
        // Elements 1 to 4 of the params announcement are the capture flag, accept types, mode and
        // filename hint, taken from the anonymous chooser.
        assertEquals(l(false, l("image/*"), FileChooserMode.OPEN_MULTIPLE, null), params.get(0).subList(1, 5));
    }

    @Test
    public void newWindowLoadsIntoOpener() {
        WebViewClientHost client = client(4L);
        List<List<?>> loading = dart("WebViewClient.requestLoading", l());
        WebChromeClientHost chrome = new WebChromeClientHost(api);
        WebView opener = new WebView(activity);
        // The message targets the main looper and carries a WebViewTransport, which is how a
        // WebView hands over a new window.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = opener.new WebViewTransport();
        // While chrome.viewClient is unset, the new window is refused.
        assertFalse(chrome.onCreateWindow(opener, false, true, message));
        chrome.viewClient = client;
        assertTrue(chrome.onCreateWindow(opener, false, true, message));
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        // The popup's client intercepts the first navigation, U loads into the opener, and the
        // request is reported to Dart with the opener at index 1.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request(U)));
        assertEquals(U, shadowOf(opener).getLastLoadedUrl());
        // After the synchronous return value is set to true, the next popup navigation is still
        // intercepted. However, the opener's last URL stays U, and the request is only reported to
        // Dart.
        call(SYNC, client, true);
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request(U + "c")));
        assertEquals(U, shadowOf(opener).getLastLoadedUrl());
        assertEquals(2, loading.size());
        assertSame(opener, loading.get(1).get(1));
    }

    @Test
    public void jsChannelAndDownloadSentOnMainThread() throws Exception {
        JavaScriptChannel channel = new JavaScriptChannel("ch", api);
        DownloadListenerAdapter downloads = new DownloadListenerAdapter(api);
        reg.instanceManager.addInstance(30L, channel);
        reg.instanceManager.addInstance(31L, downloads);
        List<List<?>> messages = dart("JavaScriptChannel.postMessage", l());
        List<List<?>> starts = dart("DownloadListener.onDownloadStart", l());
        // Both events are raised off the main thread. The recorders' main-looper assertion shows
        // the host moved them before sending. The test waits on starts because it is raised
        // second.
        Thread t = new Thread(() -> {
            channel.postMessage("hi");
            downloads.onDownloadStart(U, "UA", "cd", "video/mp4", 10L);
        });
        t.start();
        t.join();
        DartSide.idleUntil(() -> starts.size() == 1, 5000);
        assertEquals(l(l(channel, "hi")), messages);
        assertEquals(l(l(downloads, U, "UA", "cd", "video/mp4", 10L)), starts);
    }

    @Test
    public void failedStrongReferenceRemovalIsLogged() {
        // With Dart answering success, releasing id 40 removes the instance and logs nothing.
        reg.instanceManager.addInstance(40L, new Object());
        dart("PigeonInternalInstanceManager.removeStrongReference", l());
        reg.release(40L);
        assertNull(reg.instanceManager.getInstance(40L));
        assertTrue(logs().isEmpty());
        // With an error reply, release sends the id, here [41], and logs the failure with that id.
        List<List<?>> removed = dart("PigeonInternalInstanceManager.removeStrongReference", l("c", "m", "d"));
        reg.release(41L);
        assertEquals(l(l(41L)), removed);
        assertEquals(l("Failed to remove Dart strong reference with identifier: 41"), logs());
    }
}
