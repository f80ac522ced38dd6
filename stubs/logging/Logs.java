// Stand-in for a media library's Log helper: hands on to android.util.Log.
package logging;

import android.util.Log;

public final class Logs {
    private Logs() {
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
