// Stand-in for the AndroidX WindowInsetsCompat builder implementation for API 30.
package viewcompat;

import androidx.core.view.WindowInsetsCompat;

public class InsetsBuilder30 extends InsetsBuilder {
    public InsetsBuilder30(WindowInsetsCompat insets) {
        super(insets);
    }
}
