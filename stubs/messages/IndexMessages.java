// Stand-in for the collection library's message builder: prefix, first value, infix, second value.
package messages;

public final class IndexMessages {
    private IndexMessages() {
    }

    public static String format(int first, int second, String prefix, String infix) {
        return prefix + first + infix + second;
    }
}
