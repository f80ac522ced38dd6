// Stand-in for an AndroidX insets function (OnApplyWindowInsetsListener-like): insets in, insets out.
package r;

import viewcompat.InsetsCompat;

public interface b_2 {
    InsetsCompat a(InsetsCompat insets);
}
