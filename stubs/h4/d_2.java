// Stand-in for a storage cipher built from a context and a key size.
package h4;

import android.content.Context;

public class d_2 extends a_2 {
    public final Context context;
    public final int size;

    public d_2(Context context, int size) {
        this.context = context;
        this.size = size;
    }
}
