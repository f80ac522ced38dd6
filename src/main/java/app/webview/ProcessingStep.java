/*
 * Pairs an integer value with a kind and uses that value in three ways. It is the first argument
 * of an insets rebuild, the constant result of a Function, and a value pushed into a player
 * listener or a playback metrics object. The kind selects only the branch taken in invoke;
 * applyInsets and apply ignore it.
 */
package app.webview;

import android.os.Build;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import viewcompat.InsetsBuilder;
import viewcompat.InsetsBuilder20;
import viewcompat.InsetsBuilder29;
import viewcompat.InsetsBuilder30;
import viewcompat.InsetsBuilder31;
import viewcompat.InsetsBuilder34;

public final class ProcessingStep implements viewcompat.InsetsFunction, messaging.ReleaseHandler, java.util.function.Function {
    public final int kind;
    public final int value;

    @Override
    public final WindowInsetsCompat applyInsets(WindowInsetsCompat builder) {
        int sdkInt = Build.VERSION.SDK_INT;
        // The builder class follows the SDK level, with thresholds at 34, 31, 30 and 29: SDK 32
        // gets InsetsBuilder31, and anything below 29 gets InsetsBuilder20.
        InsetsBuilder insetsCompat = sdkInt >= 34 ? new InsetsBuilder34(builder)
            : (sdkInt >= 31 ? new InsetsBuilder31(builder)
            : (sdkInt >= 30 ? new InsetsBuilder30(builder)
            : (sdkInt >= 29 ? new InsetsBuilder29(builder)
            : new InsetsBuilder20(builder))));
        // `value` is passed through to setInsets together with Insets.NONE.
        insetsCompat.setInsets(this.value, Insets.NONE);
        return insetsCompat.build();
    }

    @Override
    public final Object apply(Object raw) {
        Integer input = (Integer)raw;
        // The input is ignored; every call returns the stored value.
        return this.value;
    }

    @Override
    public final void invoke(Object target) {
        switch (this.kind) {
        case 1: {
            ((player.PlayerListener) target).h(this.value);
            break;
        }
        case 2: {
            ((player.PlayerListener) target).s(this.value);
            break;
        }
        default: {
            // Kind 4, which the position constructor sets, also lands in this branch.
            player.PlaybackMetrics metrics = (player.PlaybackMetrics) target;
            // State 1 also sets seeking. Nothing here clears it again.
            if (this.value == 1) {
                metrics.seeking = true;
            }
            metrics.discontinuityReason = this.value;
            break;
        }
        }
    }

    public ProcessingStep(state.ViewOwner factory, int anchorPosition, player.PositionInfo firstPart, player.PositionInfo secondPart) {
        this.kind = 4;
        // The factory and both position arguments are ignored.
        this.value = anchorPosition;
    }

    public ProcessingStep(int value, int stage) {
        this.kind = stage;
        this.value = value;
    }
}
