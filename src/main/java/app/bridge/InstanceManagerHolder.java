package app.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.webview.FileChooserMode;
import app.webview.InstanceManager;
import messagechannel.MessageCodec;
import messenger.BinaryMessenger;
import messenger.StandardMessageCodec;

/**
 * The WebView plugin's registrar: the instance manager, the messenger and the codec every pigeon
 * channel uses, and the main-thread runner the callbacks to Dart go through.
 */
public final class InstanceManagerHolder {
    public final InstanceManager instanceManager;
    public final BinaryMessenger messenger;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final InstanceCodec codec = new InstanceCodec();

    public InstanceManagerHolder(BinaryMessenger messenger) {
        this.messenger = messenger;
        this.instanceManager = new InstanceManager();
    }

    public MessageCodec codec() {
        return codec;
    }

    /** Runs the task on the main thread: at once when already there, otherwise posted. */
    public void dispatch(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public static void reportError(Throwable error) {
        Log.e("PigeonProxyApiRegistrar", error.getClass().getSimpleName() + ", Message: " + error.getMessage()
                + ", Stacktrace: " + Log.getStackTraceString(error));
    }

    /**
     * The standard codec plus two pigeon types: an instance Dart knows travels as its identifier
     * (type 128), a file chooser mode as its code (type 129).
     */
    final class InstanceCodec extends StandardMessageCodec implements MessageCodec {
        @Override
        protected void writeValue(ByteArrayOutputStream out, Object value) {
            Long identifier = value == null ? null : instanceManager.getIdentifierForStrongReference(value);
            if (identifier != null) {
                out.write(128);
                super.writeValue(out, identifier);
            } else if (value instanceof FileChooserMode) {
                out.write(129);
                super.writeValue(out, (long) ((FileChooserMode) value).code);
            } else if (value == null || value instanceof Boolean || value instanceof Number || value instanceof CharSequence
                    || value instanceof byte[] || value instanceof List || value instanceof Map
                    || value instanceof JSONObject || value instanceof JSONArray) {
                super.writeValue(out, value);
            } else {
                // A native object Dart has not seen yet must first be announced with pigeon_newInstance.
                throw new UnsupportedOperationException("WebView plugin half: cookies, storage, client events, JS dialogs, file chooser, new windows, JS channel, downloads");
            }
        }

        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            switch (type & 0xff) {
                case 128:
                    return instanceManager.getInstance(((Number) readValue(buffer)).longValue());
                case 129: {
                    Object code = readValue(buffer);
                    if (code == null) {
                        return null;
                    }
                    for (FileChooserMode mode : FileChooserMode.values()) {
                        if (mode.code == ((Number) code).intValue()) {
                            return mode;
                        }
                    }
                    return null;
                }
                default:
                    return super.readValueOfType(type, buffer);
            }
        }
    }
}
