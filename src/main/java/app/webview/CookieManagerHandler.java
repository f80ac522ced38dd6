/*
 * Handles incoming Pigeon channel messages for cookie management, with kind choosing the
 * operation. Kind 0 registers the process-wide CookieManager under an identifier supplied by Dart,
 * 1 sets a cookie, 2 removes all cookies, 3 sets third-party cookie acceptance for a WebView, and
 * any other kind reads the cookies for a URL. Each message arrives as a list of arguments in a
 * fixed order. The synchronous kinds reply with a one-element list holding the result or null, or
 * with a three-element error list; kind 2 instead passes a ReplyCallback into the removal call.
 */
package app.webview;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.calls.MethodCall;
import app.download.Texts;
import app.messaging.ChannelHandler;
import app.readonly.PigeonListUtils;
import app.helpers.ListHelpers;

import java.util.List;

public final class CookieManagerHandler implements ChannelHandler {
    /**
     * Selects the operation in onMessage; any value other than 0 to 3 reads cookies.
     */
    public final int kind;
    public final WebViewHostApi hostApi;

    public CookieManagerHandler(WebViewHostApi webViewHostApi, int i2) {
        this.kind = i2;
        this.hostApi = webViewHostApi;
    }

    @Override
    public final void onMessage(Object obj, MethodCall methodCall) {
        Object objSingletonListOf2;
        Object objSingletonListOf3;
        Object objSingletonListOf4;
        Object objSingletonListOf5;
        switch (this.kind) {
            case 0:
                WebViewHostApi webViewHostApi = this.hostApi;
                // obj is the argument list; these getClass() checks sit outside the try, so a null
                // list or argument throws out of onMessage without sending a reply.
                obj.getClass();
                Object obj2 = ((List) obj).get(0);
                obj2.getClass();
                // The first argument is the identifier Dart chose for the CookieManager instance.
                long jLongValue = ((Long) obj2).longValue();
                try {
                    // Registers the singleton CookieManager under that identifier; success replies
                    // with a list holding only null.
                    webViewHostApi.registrar.instanceManager.addInstance(jLongValue, CookieManager.getInstance());
                    objSingletonListOf5 = ListHelpers.singletonListOf(null);
                } catch (Throwable th) {
                    // A PigeonException keeps its code, message and details; any other throwable
                    // becomes its simple class name, its toString text and a details string with
                    // the cause and stack trace.
                    if (th instanceof PigeonException) {
                        PigeonException pigeonException = (PigeonException) th;
                        objSingletonListOf5 = PigeonListUtils.listOf(pigeonException.code, pigeonException.message, pigeonException.details);
                    } else {
                        objSingletonListOf5 = PigeonListUtils.listOf(th.getClass().getSimpleName(), th.toString(), Texts.concat("Cause: ", th.getCause(), ", Stacktrace: ", Log.getStackTraceString(th)));
                    }
                }
                methodCall.reply(objSingletonListOf5);
                return;
            case 1:
                WebViewHostApi webViewHostApi2 = this.hostApi;
                obj.getClass();
                List list = (List) obj;
                // The arguments are the CookieManager instance, then the URL, then the cookie
                // value.
                Object obj3 = list.get(0);
                obj3.getClass();
                android.webkit.CookieManager cookieManager = (android.webkit.CookieManager) obj3;
                Object obj4 = list.get(1);
                obj4.getClass();
                String str = (String) obj4;
                Object obj5 = list.get(2);
                obj5.getClass();
                String str2 = (String) obj5;
                try {
                    // This null check on hostApi sits inside the try, so a null api is reported as
                    // an error reply.
                    webViewHostApi2.getClass();
                    cookieManager.setCookie(str, str2);
                    objSingletonListOf4 = ListHelpers.singletonListOf(null);
                } catch (Throwable th2) {
                    if (th2 instanceof PigeonException) {
                        PigeonException pigeonException2 = (PigeonException) th2;
                        objSingletonListOf4 = PigeonListUtils.listOf(pigeonException2.code, pigeonException2.message, pigeonException2.details);
                    } else {
                        objSingletonListOf4 = PigeonListUtils.listOf(th2.getClass().getSimpleName(), th2.toString(), Texts.concat("Cause: ", th2.getCause(), ", Stacktrace: ", Log.getStackTraceString(th2)));
                    }
                }
                methodCall.reply(objSingletonListOf4);
                return;
            case 2:
                obj.getClass();
                Object objGet = ((List) obj).get(0);
                objGet.getClass();
                android.webkit.CookieManager cookieManager2 = (CookieManager) objGet;
                // There is no try here: the reply comes from ReplyCallback through the adapter
                // once removeAllCookies reports back, and a failure before that call escapes
                // onMessage.
                ReplyCallback replyCallback = new ReplyCallback(methodCall, 0);
                this.hostApi.getClass();
                cookieManager2.removeAllCookies(new ValueCallbackAdapter(replyCallback, 0));
                return;
            case 3:
                WebViewHostApi webViewHostApi3 = this.hostApi;
                obj.getClass();
                List list2 = (List) obj;
                Object obj6 = list2.get(0);
                obj6.getClass();
                android.webkit.CookieManager cookieManager3 = (android.webkit.CookieManager) obj6;
                Object obj7 = list2.get(1);
                obj7.getClass();
                WebView webView = (WebView) obj7;
                Object obj8 = list2.get(2);
                obj8.getClass();
                // The third argument is the accept flag applied to that WebView.
                boolean zBooleanValue = ((Boolean) obj8).booleanValue();
                try {
                    webViewHostApi3.getClass();
                    cookieManager3.setAcceptThirdPartyCookies(webView, zBooleanValue);
                    objSingletonListOf3 = ListHelpers.singletonListOf(null);
                } catch (Throwable th3) {
                    if (th3 instanceof PigeonException) {
                        PigeonException pigeonException3 = (PigeonException) th3;
                        objSingletonListOf3 = PigeonListUtils.listOf(pigeonException3.code, pigeonException3.message, pigeonException3.details);
                    } else {
                        objSingletonListOf3 = PigeonListUtils.listOf(th3.getClass().getSimpleName(), th3.toString(), Texts.concat("Cause: ", th3.getCause(), ", Stacktrace: ", Log.getStackTraceString(th3)));
                    }
                }
                methodCall.reply(objSingletonListOf3);
                return;
            default:
                WebViewHostApi webViewHostApi4 = this.hostApi;
                obj.getClass();
                List list3 = (List) obj;
                Object obj9 = list3.get(0);
                obj9.getClass();
                android.webkit.CookieManager cookieManager4 = (android.webkit.CookieManager) obj9;
                Object obj10 = list3.get(1);
                obj10.getClass();
                String str3 = (String) obj10;
                try {
                    webViewHostApi4.getClass();
                    // getCookie returns null when no cookies match, and that null is sent as the
                    // single result element.
                    objSingletonListOf2 = ListHelpers.singletonListOf(cookieManager4.getCookie(str3));
                } catch (Throwable th4) {
                    if (th4 instanceof PigeonException) {
                        PigeonException pigeonException4 = (PigeonException) th4;
                        objSingletonListOf2 = PigeonListUtils.listOf(pigeonException4.code, pigeonException4.message, pigeonException4.details);
                    } else {
                        objSingletonListOf2 = PigeonListUtils.listOf(th4.getClass().getSimpleName(), th4.toString(), Texts.concat("Cause: ", th4.getCause(), ", Stacktrace: ", Log.getStackTraceString(th4)));
                    }
                }
                methodCall.reply(objSingletonListOf2);
                return;
        }
    }
}
