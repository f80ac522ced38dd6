/*
 * Runs a page parse through the Python module's parse_url and returns its result as a string;
 * JsBridgeHandler submits it on the executor for parseUrl calls.
 */
package app.download2;

import com.fenbenex.video_harbor.MainActivity;

import java.io.File;
import java.util.Set;

import calls.MethodCall;

import kotlin.jvm.functions.Function0;

public final class UrlParseTask implements Function0 {

    public final MainActivity activity;

    public final String url;

    public final MethodCall methodCall;

    public UrlParseTask(MainActivity mainActivity, String url, MethodCall methodCall) {
        this.activity = mainActivity;
        this.url = url;
        this.methodCall = methodCall;
    }

    @Override
    public final Object invoke() {
        Set set = MainActivity.allowedCommands;
        MainActivity mainActivity = this.activity;
        String url = this.url;
        String nativeLibraryDir = mainActivity.getApplicationInfo().nativeLibraryDir;
        File file = new File(nativeLibraryDir, "libqjs.so");
        MethodCall methodCall = this.methodCall;
        // userAgent, referer and cookies come straight from the method call and may be null; the
        // libqjs.so path is rebuilt from the native library directory on each call.
        return mainActivity.getPythonModule().callAttr("parse_url", url, file.getAbsolutePath(), methodCall.argument("userAgent"), methodCall.argument("referer"), methodCall.argument("cookies")).toString();
    }
}
