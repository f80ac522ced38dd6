/*
 * Receives the result of a file chooser request. A failed result has its error reported through
 * the registrar. On success with allowMultiple set, the returned path strings are converted to
 * Uris and delivered to the WebView's ValueCallback.
 */
package app.webview;

import android.net.Uri;
import android.webkit.ValueCallback;

import app.bridge.InstanceManagerHolder;

import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function1;

public final class FileChooserCallback implements Function1 {
    public final WebChromeClientHost owner;
    public final boolean allowMultiple;
    public final ValueCallback callback;

    @Override
    public final Object invoke(Object raw) {
        CallbackResult result = (CallbackResult) raw;
        if (result.cancelled) {
      InstanceManagerHolder instanceManager = this.owner.api.registrar;
      Throwable throwable = result.error;
      // requireNonNull makes a cancelled result that carries no error throw NullPointerException
      // here.
      Objects.requireNonNull(throwable);
      instanceManager.getClass();
      InstanceManagerHolder.reportError(throwable);
    } else {
       List pathList = (List)result.successValue;
       // A successful result must carry a non-null list.
       Objects.requireNonNull(pathList);
        if (this.allowMultiple) {
            // Each string is parsed in order, so two paths give a two-element Uri array in the
            // same order as the list.
            Uri[] filePaths = new Uri[pathList.size()];
            for (int i = 0; i < pathList.size(); ++i) {
                filePaths[i] = Uri.parse((String)pathList.get(i));
            }
            this.callback.onReceiveValue(filePaths);
        }
    }
        return null;
    }

    public FileChooserCallback(WebChromeClientHost owner, boolean allowMultiple, ValueCallback callback) {
        this.owner = owner;
        this.allowMultiple = allowMultiple;
        this.callback = callback;
    }

}
