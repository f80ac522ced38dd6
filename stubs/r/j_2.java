// Stand-in for the AndroidX WindowInsetsCompat builder implementation for API 29.
package r;

import viewcompat.InsetsCompat;

public class j_2 extends n_2 {
    public j_2(InsetsCompat insets) {
        super(insets);
    }
}
