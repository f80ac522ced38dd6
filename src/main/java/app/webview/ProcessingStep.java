package app.webview;

import android.os.Build;

public final class ProcessingStep implements r.b_2, messaging.ReleaseHandler, java.util.function.Function {
    public final int kind;
    public final int value;

    @Override
    public final viewcompat.InsetsCompat a(viewcompat.InsetsCompat builder) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Tested from the highest API level down, so each device gets the newest variant it
        // supports: 34+, 31+, 30+, 29+, then the fallback.
        r.n_2 insetsCompat = sdkInt >= 34 ? new r.m_2(builder)
            : (sdkInt >= 31 ? new r.l_2(builder)
            : (sdkInt >= 30 ? new r.k_2(builder)
            : (sdkInt >= 29 ? new r.j_2(builder)
            : new r.i_2(builder))));
    o.c_2 insets = o.c_2.e;
        // `value` is passed through to c together with o.c_2.e.
        insetsCompat.c(this.value, insets);
        return insetsCompat.b();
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
