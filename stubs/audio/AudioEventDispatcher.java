// Stand-in for a media library's audio renderer event dispatcher (player library piece): handler and listener.
package audio;

import android.os.Handler;

public class AudioEventDispatcher {
    public final Handler handler;
    public final AudioListener listener;

    public AudioEventDispatcher(Handler handler, AudioListener listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
