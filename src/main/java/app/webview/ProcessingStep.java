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
        // Tested from the highest API level down, so each device gets the newest variant it
        // supports: 34+, 31+, 30+, 29+, then the fallback.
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
        // The input only has to be an Integer. The result is always `value`, whatever the input
        // is.
        Integer input = (Integer)raw;
        int result = this.value;
        return result;
    }

    @Override
    public final void invoke(Object target) {
        switch (this.kind) {
        case 1: {
            a0.r0_2 executor = (a0.r0_2) target;
            int state = this.value;
            executor.h(state);
            break;
        }
        case 2: {
            a0.r0_2 executor = (a0.r0_2) target;
            int state = this.value;
            executor.s(state);
            break;
        }
        default: {
            ((i0.h_2) target).getClass();
            i0.h_2 requestManager = (i0.h_2) target;
            int state = this.value;
            // State 1 also sets v. Nothing here clears v again.
            if (state == 1) {
                requestManager.v = true;
            }
            requestManager.l = state;
            break;
        }
        }
    }

    /**
     * Always kind 4, so invoke takes the default branch. Only anchorPosition is kept.
     */
    public ProcessingStep(state.ViewOwner factory, int anchorPosition, a0.s0_2 firstPart, a0.s0_2 secondPart) {
        this.kind = 4;
        this.value = anchorPosition;
    }

    public ProcessingStep(int value, int stage) {
        this.kind = stage;
        this.value = value;
    }
}
