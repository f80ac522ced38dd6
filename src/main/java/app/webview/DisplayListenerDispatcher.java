/*
 * Receives display events and acts according to its kind. Kind 0 passes each added, changed or
 * removed event on to a list of listeners. Any other kind reacts only to changes of display 0,
 * updating a VsyncWaiter's frame period and passing the new refresh rate to Flutter's JNI. The
 * listeners field holds the list for kind 0 and the VsyncWaiter otherwise, so the kind given at
 * construction must match the object passed with it.
 */
package app.webview;

import android.hardware.display.DisplayManager;

import io.flutter.view.VsyncWaiter;

import java.util.ArrayList;

public final class DisplayListenerDispatcher implements DisplayManager.DisplayListener {
    public final int kind;
    public final Object listeners;
    public final DisplayManager displayManager;

    public DisplayListenerDispatcher(Object listeners, DisplayManager displayManager, int kind) {
        this.kind = kind;
        this.listeners = listeners;
        this.displayManager = displayManager;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
        switch (this.kind) {
            case 0:
                ArrayList listeners = (ArrayList) this.listeners;
                // The size is read once, so listeners appended during dispatch are not called for
                // this event.
                int size = listeners.size();
                for (int index = 0; index < size; index++) {
                    ((DisplayManager.DisplayListener) listeners.get(index)).onDisplayAdded(displayId);
                }
                break;
        }
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        float refreshRate;
    switch (this.kind) {
      case 0:
          // A change for a display the manager no longer returns is not forwarded.
          if (this.displayManager.getDisplay(displayId) == null) {
            break;
          }
          ArrayList listeners = (ArrayList) this.listeners;
          int size = listeners.size();
          for (int index = 0; index < size; index++) {
            ((DisplayManager.DisplayListener) listeners.get(index)).onDisplayChanged(displayId);
          }
          break;
      default:
          if (displayId != 0) {
            break;
          }
          refreshRate = this.displayManager.getDisplay(0).getRefreshRate();
          VsyncWaiter vsyncWaiter = (VsyncWaiter) this.listeners;
          // Converts hertz to nanoseconds per frame: at 60.0 Hz this is 1e9 / 60 = 16,666,666.67,
          // which the cast truncates to 16,666,666.
          vsyncWaiter.refreshPeriodNanos = (long)(1.0E9 / (double)refreshRate);
          vsyncWaiter.flutterJNI.setRefreshRateFPS(refreshRate);
          break;
    }
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
        switch (this.kind) {
            case 0:
                ArrayList listeners = (ArrayList) this.listeners;
                int size = listeners.size();
                for (int index = 0; index < size; index++) {
                    ((DisplayManager.DisplayListener) listeners.get(index)).onDisplayRemoved(displayId);
                }
                break;
        }
    }

    private final void noopAdded(int i) {
    }

    private final void noopRemoved(int i) {
    }
}
