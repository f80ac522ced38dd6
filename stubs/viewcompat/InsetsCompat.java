// Stand-in for AndroidX WindowInsetsCompat: the platform WindowInsets, optionally with the view they belong to.
package viewcompat;

import android.view.View;
import android.view.WindowInsets;

import java.util.Objects;

public class InsetsCompat {
    public final WindowInsets insets;
    public final View view;

    public InsetsCompat(WindowInsets insets, View view) {
        this.insets = Objects.requireNonNull(insets);
        this.view = view;
    }

    /** WindowInsetsCompat.toWindowInsetsCompat(insets, view). */
    public static InsetsCompat wrap(WindowInsets insets, View view) {
        return new InsetsCompat(insets, view);
    }
}
