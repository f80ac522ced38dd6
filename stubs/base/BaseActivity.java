// Stand-in for the Flutter engine's FlutterActivity: creates an engine in onCreate and hands it to
// configureFlutterEngine, as the real activity does before the Dart UI runs.
package base;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty here, while FlutterActivity's default registers the generated plugins.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
