// Stand-in for a library timed callback: run when the time it was bound for comes (see frames.FrameBinder).
package timing;

import android.app.AlarmManager;

public interface FrameCallback extends AlarmManager.OnAlarmListener {
}
