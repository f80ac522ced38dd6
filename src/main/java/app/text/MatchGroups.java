package app.text;

import java.util.AbstractList;
import java.util.regex.MatchResult;

/**
 * The group values of a regex match as a list: index 0 is the whole match, and a group that did
 * not take part gives "" (as Kotlin's MatchResult.groupValues).
 */
public final class MatchGroups extends AbstractList<String> {
    public final MatchResult match;

    public MatchGroups(MatchResult match) {
        this.match = match;
    }

    @Override
    public String get(int index) {
        String value = match.group(index);
        // MatchResult gives null for a group that did not take part; mapping it to "" keeps nulls
        // out of the list.
        return value != null ? value : "";
    }

    @Override
    public int size() {
        // groupCount leaves out group 0, so a pattern with two groups gives size 3.
        return match.groupCount() + 1;
    }
}
