// Stand-in for the AndroidX WindowInsetsCompat builder base.
// It builds on the platform WindowInsets.Builder; the type bits of AndroidX and the platform agree. Before API 30
// the platform keeps one system-window rectangle instead of insets per type: the status bars (type 1) are taken as
// its top and the navigation bars (type 2) as the rest, and build() writes back their union; the gesture and
// tappable-element types (16, 32, 64) have their own setters. The builder itself is API 29's, so the oldest
// variant runs here only on the host's SDK classes.
package viewcompat;

import android.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;

import androidx.core.view.WindowInsetsCompat;

public class InsetsBuilder {
    private final WindowInsets source;
    private final WindowInsets.Builder builder;
    private Insets statusBars;
    private Insets navigationBars;

    public InsetsBuilder(WindowInsetsCompat insets) {
        this.source = insets.toWindowInsets();
        this.builder = new WindowInsets.Builder(this.source);
    }

    public void setInsets(int typeMask, androidx.core.graphics.Insets insets) {
        Insets value = insets.toPlatformInsets();
        if (Build.VERSION.SDK_INT >= 30) {
            builder.setInsets(typeMask, value);
            return;
        }
        if ((typeMask & 1) != 0) statusBars = value;
        if ((typeMask & 2) != 0) navigationBars = value;
        if ((typeMask & 16) != 0) builder.setSystemGestureInsets(value);
        if ((typeMask & 32) != 0) builder.setMandatorySystemGestureInsets(value);
        if ((typeMask & 64) != 0) builder.setTappableElementInsets(value);
    }

    public WindowInsetsCompat build() {
        if (Build.VERSION.SDK_INT < 30 && (statusBars != null || navigationBars != null)) {
            Insets system = source.getSystemWindowInsets();
            Insets status = statusBars != null ? statusBars : Insets.of(0, system.top, 0, 0);
            Insets navigation = navigationBars != null ? navigationBars : Insets.of(system.left, 0, system.right, system.bottom);
            builder.setSystemWindowInsets(Insets.max(status, navigation));
        }
        return WindowInsetsCompat.toWindowInsetsCompat(builder.build());
    }
}
