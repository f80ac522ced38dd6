// Stand-in for an AndroidX insets function (OnApplyWindowInsetsListener-like): insets in, insets out.
package viewcompat;

import androidx.core.view.WindowInsetsCompat;

public interface InsetsFunction {
    WindowInsetsCompat applyInsets(WindowInsetsCompat insets);
}
