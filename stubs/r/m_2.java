// Stand-in for the AndroidX WindowInsetsCompat builder implementation for API 34.
package r;

import viewcompat.InsetsCompat;

public class m_2 extends n_2 {
    public m_2(InsetsCompat insets) {
        super(insets);
    }
}
