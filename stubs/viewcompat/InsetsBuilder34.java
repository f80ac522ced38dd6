// Stand-in for the AndroidX WindowInsetsCompat builder implementation for API 34.
package viewcompat;

import androidx.core.view.WindowInsetsCompat;

public class InsetsBuilder34 extends InsetsBuilder {
    public InsetsBuilder34(WindowInsetsCompat insets) {
        super(insets);
    }
}
