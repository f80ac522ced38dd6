/*
 * Serves two roles chosen by kind. Kind 0 completes a JavaScript prompt from a callback result.
 * Any other kind opens a download connection for the given string after checking the shared call
 * reference for cancellation. The owner and result fields hold different types for each kind, so
 * the constructor arguments must match the kind.
 */
package app.webview;

import android.webkit.JsPromptResult;

import app.download2.DownloadManager;
import app.bridge.InstanceManagerHolder;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function1;

public final class PromptCallback implements Function1 {
  public final int kind;
  public final Object owner;
  public final Object result;

    @Override
    public final Object invoke(Object raw) {
        switch (this.kind) {
            case 0:
                WebChromeClientHost owner = (WebChromeClientHost) this.owner;
                JsPromptResult result2 = (JsPromptResult) this.result;
                CallbackResult callbackResult = (CallbackResult) raw;
                if (callbackResult.cancelled) {
          InstanceManagerHolder instanceManager = owner.api.registrar;
          Throwable throwable = callbackResult.error;
          // requireNonNull makes a failure that carries no error throw NullPointerException.
          Objects.requireNonNull(throwable);
          instanceManager.getClass();
          InstanceManagerHolder.reportError(throwable);
        } else {
                    String text = (String)callbackResult.successValue;
                    // A null text cancels the prompt; any non-null string is passed to confirm.
                    if (text != null) {
                        result2.confirm(text);
                    } else {
                        result2.cancel();
                    }
                }
                return null;
            default:
                DownloadManager manager = (DownloadManager) this.owner;
                AtomicReference callRef = (AtomicReference) this.result;
                String response = (String) raw;
                // Throws NullPointerException on a null string before anything else runs.
                response.getClass();
                // Cancellation is checked through the shared reference before any connection is
                // opened.
                DownloadManager.checkCancelled(callRef);
                try {
                // The connection uses the manager's current onWifi flag.
                return manager.connector.openConnection(response, manager.onWifi);
                } catch (IOException e) {
                    // Function1 cannot declare IOException; it reaches the caller unchanged, as in Kotlin.
                    throw PromptCallback.<RuntimeException>sneakyThrow(e);
                }
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public PromptCallback(int kind, Object owner, Object result) {
        this.kind = kind;
        this.owner = owner;
        this.result = result;
    }

}
