// Stand-in for a storage cipher built from a context and a request.
package h4;

import android.content.Context;

import g4.d_2;

public class c_2 extends a_2 {
    public final Context context;
    public final d_2 request;

    public c_2(Context context, d_2 request) {
        this.context = context;
        this.request = request;
    }
}
