package app.regex;

import app.text.MatchGroups;

import java.util.regex.Matcher;

/**
 * A successful match of a Matcher over its input (Kotlin's MatcherMatchResult).
 */
public final class MatcherResult {
    public final Matcher matcher;
    public final CharSequence input;

    public MatcherResult(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    public MatchGroups getGroupValues() {
        // toMatchResult copies the current groups, so later matcher calls do not change them.
        return new MatchGroups(matcher.toMatchResult());
    }
}
