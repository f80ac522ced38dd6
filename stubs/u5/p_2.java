// Stand-in for the renamed kotlin.jvm.internal.TypeIntrinsics.beforeCheckcastToFunctionOfArity (arguments swapped).
package u5;

import kotlin.jvm.internal.TypeIntrinsics;

public final class p_2 {
    private p_2() {
    }

    public static void a(int arity, Object function) {
        TypeIntrinsics.beforeCheckcastToFunctionOfArity(function, arity);
    }
}
