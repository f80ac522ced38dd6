/*
 * Offers one shared stateless instance that reads the current window's insets from the
 * WindowManager and wraps them as WindowInsetsCompat.
 */
package app.insets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.util.Objects;

import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsHelper {
    public static final WindowInsetsHelper instance = new WindowInsetsHelper();

    public final WindowInsetsCompat getWindowInsets(Context context) {
        Objects.requireNonNull(context);
        // getCurrentWindowMetrics exists only from API level 30.
        WindowMetrics currentWindowMetrics = context.getSystemService(WindowManager.class).getCurrentWindowMetrics();
        WindowInsets windowInsets = currentWindowMetrics.getWindowInsets();
        Objects.requireNonNull(windowInsets);
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null);
    }
}
