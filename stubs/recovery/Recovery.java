// Stand-in for kotlinx.coroutines' RECOVER_STACK_TRACES flag (coroutine library piece).
package recovery;

public final class Recovery {
    /**
     * kotlinx.coroutines also requires debug mode and defaults to on when it is set; this stub
     * reads only the property.
     */
    public static final boolean MODE = Boolean.getBoolean("kotlinx.coroutines.stacktrace.recovery");

    private Recovery() {
    }
}
