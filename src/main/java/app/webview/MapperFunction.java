/*
 * Bundles many small mapping functions, chosen by the kind given at construction. They ignore
 * callback results, format a byte as hex, label or key download sources, test a source's stream
 * type, or test for null. Unknown kinds return their input unchanged.
 */
package app.webview;

import app.download2.DownloadManager;
import app.download2.DownloadSource;
import com.fenbenex.video_harbor.MainActivity;

import java.util.Arrays;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import result.PigeonResult;

public final class MapperFunction implements Function1 {
    public final int kind;

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                // Kinds 0 to 3 ignore the result and return null.
                PigeonResult result = (PigeonResult) value;
                return null;
            }
            case 1: {
                PigeonResult result = (PigeonResult) value;
                // reading the static field makes sure the host class is initialized
                int marker = WebChromeClientHost.initMarker;
                return null;
            }
            case 2: {
                PigeonResult result = (PigeonResult) value;
                int marker = WebViewClientHost.initMarker;
                return null;
            }
            case 3: {
                PigeonResult result = (PigeonResult) value;
                int marker = ProxyCallbackHost.initMarker;
                return null;
            }
            case 4:
                // Masking with 0xFF maps a signed byte into 0 to 255 before it is formatted as two
                // lowercase hex digits: byte -1 becomes 255 and "ff", byte 10 becomes "0a".
                return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) value).byteValue() & 0xFF)}, 1));
            // Kinds 5 and 6 map a source to the label of its video codec or its audio codec
            // respectively.
            case 5: {
                DownloadSource source = (DownloadSource) value;
                String codec = source.videoCodec;
                return DownloadManager.codecLabel(codec);
            }
            case 6: {
                DownloadSource source = (DownloadSource) value;
                String codec = source.audioCodec;
                return DownloadManager.codecLabel(codec);
            }
            // Kinds 7 and 8 build the same key: the format id and the stream type joined by a
            // slash.
            case 7: {
                DownloadSource source = (DownloadSource) value;
                return source.formatId + "/" + source.streamType;
            }
            case 8: {
                DownloadSource source = (DownloadSource) value;
                return source.formatId + "/" + source.streamType;
            }
            // Kinds 9 and 10 compare the stream type with fixed strings; a null stream type throws
            // NullPointerException.
            case 9: {
                DownloadSource download = (DownloadSource) value;
                return download.streamType.equals("combined");
            }
            case 10: {
                DownloadSource download = (DownloadSource) value;
                return download.streamType.equals("audioOnly");
            }
            case 11: {
                Object[] args = new Object[1];
                Byte byteValue = (Byte)value;
                Set<?> set = MainActivity.allowedCommands;
                args[0] = Integer.valueOf(byteValue.byteValue() & 0xFF);
                // Uses the same hex formatting as kind 4.
                return String.format("%02x", Arrays.copyOf(args, 1));
            }
            case 12:
                // Returns true only for null input.
                return value != null ? false : true;
            default:
                return value;
        }
    }

    public MapperFunction(int kind) {
        this.kind = kind;
    }

    public MapperFunction(DownloadManager manager, int kind) {
        // The manager is ignored; only the kind is kept.
        this.kind = kind;
    }

}
