// Stand-in for a storage cipher built from a context and a key size.
package y3;

import android.content.Context;

public class g0_2 extends h4.a_2 {
    public final Context context;
    public final int size;

    public g0_2(Context context, int size) {
        this.context = context;
        this.size = size;
    }
}
