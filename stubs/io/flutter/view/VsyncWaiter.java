// Stand-in for the Flutter engine's VsyncWaiter and the FlutterJNI it reports the display refresh rate to.
package io.flutter.view;

public class VsyncWaiter {
    public long refreshPeriodNanos = -1;
    public final FlutterJNI flutterJNI;

    public VsyncWaiter(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }

    public static class FlutterJNI {
        public float refreshRateFPS;

        public void setRefreshRateFPS(float refreshRateFPS) {
            this.refreshRateFPS = refreshRateFPS;
        }
    }
}
