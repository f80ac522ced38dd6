// Stand-in for a media library's element factory (player library piece): one entry per index.
package relay;

public final class Entries {
    public final int index;

    private Entries(int index) {
        this.index = index;
    }

    public static Object create(int index) {
        return new Entries(index);
    }

    @Override
    public String toString() {
        return "entry#" + index;
    }
}
