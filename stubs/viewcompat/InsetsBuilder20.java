// Stand-in for the AndroidX WindowInsetsCompat builder implementation for the oldest API levels.
package viewcompat;

import androidx.core.view.WindowInsetsCompat;

public class InsetsBuilder20 extends InsetsBuilder {
    public InsetsBuilder20(WindowInsetsCompat insets) {
        super(insets);
    }
}
