// Stand-in for the AndroidX WindowInsetsCompat builder base: c = setInsets(typeMask, insets), b = build().
// It builds on the platform WindowInsets.Builder; the type bits of AndroidX and the platform agree.
package r;

import android.os.Build;
import android.view.WindowInsets;

import viewcompat.InsetsCompat;

public class n_2 {
    private final WindowInsets.Builder builder;

    public n_2(InsetsCompat insets) {
        this.builder = new WindowInsets.Builder(insets.insets);
    }

    public void c(int typeMask, o.c_2 insets) {
        if (Build.VERSION.SDK_INT < 30) {
            throw new UnsupportedOperationException("Engine pieces, insets, biometric callback and read-only lists");
        }
        builder.setInsets(typeMask, insets.toPlatformInsets());
    }

    public InsetsCompat b() {
        return new InsetsCompat(builder.build(), null);
    }
}
