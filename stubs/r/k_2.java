// Stand-in for the AndroidX WindowInsetsCompat builder implementation for API 30.
package r;

import viewcompat.InsetsCompat;

public class k_2 extends n_2 {
    public k_2(InsetsCompat insets) {
        super(insets);
    }
}
