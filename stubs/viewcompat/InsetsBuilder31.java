// Stand-in for the AndroidX WindowInsetsCompat builder implementation for API 31.
package viewcompat;

import androidx.core.view.WindowInsetsCompat;

public class InsetsBuilder31 extends InsetsBuilder {
    public InsetsBuilder31(WindowInsetsCompat insets) {
        super(insets);
    }
}
