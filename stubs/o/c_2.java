// Stand-in for AndroidX androidx.core.graphics.Insets; e = Insets.NONE.
package o;

public final class c_2 {
    public static final c_2 e = new c_2(0, 0, 0, 0);

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public c_2(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public android.graphics.Insets toPlatformInsets() {
        return android.graphics.Insets.of(left, top, right, bottom);
    }
}
