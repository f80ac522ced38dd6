// Stand-in for a library scheduler that binds a timed callback to a channel, exactly or inexactly. The channel is
// the platform AlarmManager: the callback fires at the timestamp (elapsed-realtime ms) on the caller's thread.
package frames;

import android.app.AlarmManager;

import timing.FrameCallback;

public final class FrameBinder {
    private FrameBinder() {
    }

    /** Inexact: the system may batch the callback with others near the timestamp. */
    public static void bind(long timestamp, FrameCallback callback, Object channel) {
        ((AlarmManager) channel).set(AlarmManager.ELAPSED_REALTIME, timestamp, "FrameBinder", callback, null);
    }

    public static void bindExact(long timestamp, FrameCallback callback, Object channel) {
        ((AlarmManager) channel).setExact(AlarmManager.ELAPSED_REALTIME, timestamp, "FrameBinder", callback, null);
    }
}
