// Stand-in for the AndroidX WindowInsetsCompat builder implementation for API 29.
package viewcompat;

import androidx.core.view.WindowInsetsCompat;

public class InsetsBuilder29 extends InsetsBuilder {
    public InsetsBuilder29(WindowInsetsCompat insets) {
        super(insets);
    }
}
