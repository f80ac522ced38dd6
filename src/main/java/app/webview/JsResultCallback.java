/*
 * Completes a JavaScript dialog result once its callback result arrives. Kind 0 confirms or
 * cancels based on a boolean answer, and any other kind confirms on every success. A failed result
 * is reported through the registrar, and this code then leaves the JsResult untouched.
 */
package app.webview;

import android.webkit.JsResult;

import app.bridge.InstanceManagerHolder;

import java.util.Objects;

import kotlin.jvm.functions.Function1;

public final class JsResultCallback implements Function1 {
  public final WebChromeClientHost owner;
  public final JsResult result;
  public final int kind;

    @Override
    public final Object invoke(Object raw) {
        switch (this.kind) {
            case 0:
                CallbackResult result2 = (CallbackResult) raw;
                if (result2.cancelled) {
          InstanceManagerHolder instanceManager = this.owner.api.registrar;
          Throwable throwable = result2.error;
          // A failed result must carry an error; a null error throws NullPointerException.
          Objects.requireNonNull(throwable);
          instanceManager.getClass();
          InstanceManagerHolder.reportError(throwable);
        } else if (Boolean.TRUE.equals(result2.successValue)) {
                    this.result.confirm();
                } else {
                    this.result.cancel();
                }
                return null;
            default:
                result2 = (CallbackResult) raw;
                if (result2.cancelled) {
          InstanceManagerHolder manager = this.owner.api.registrar;
          Throwable throwable = result2.error;
          Objects.requireNonNull(throwable);
          manager.getClass();
          InstanceManagerHolder.reportError(throwable);
        } else {
                    // Any successful answer confirms, whatever its value.
                    this.result.confirm();
                }
                return null;
        }
    }

    public JsResultCallback(WebChromeClientHost owner, JsResult result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.result = result;
    }

}
