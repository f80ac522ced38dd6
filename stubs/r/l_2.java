// Stand-in for the AndroidX WindowInsetsCompat builder implementation for API 31.
package r;

import viewcompat.InsetsCompat;

public class l_2 extends n_2 {
    public l_2(InsetsCompat insets) {
        super(insets);
    }
}
