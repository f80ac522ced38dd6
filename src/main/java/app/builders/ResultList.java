package app.builders;

import java.util.ArrayList;

/**
 * The mutable list a buildList {} block fills; ListHelpers.build makes it read-only.
 */
public final class ResultList extends ArrayList {
    /**
     * The capacity only presizes the list. It starts empty.
     */
    public ResultList(int initialCapacity) {
        super(initialCapacity);
    }
}
