// Stand-in for the AndroidX WindowInsetsCompat builder implementation for API the oldest API levels.
package r;

import viewcompat.InsetsCompat;

public class i_2 extends n_2 {
    public i_2(InsetsCompat insets) {
        super(insets);
    }
}
