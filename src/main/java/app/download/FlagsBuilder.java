/*
 * Chains add calls into an insertion-ordered set; a repeated flag stays once.
 */
package app.download;

import java.util.LinkedHashSet;
import java.util.Set;

/** Collects int flags. */
public final class FlagsBuilder {
    public final Set<Integer> flags = new LinkedHashSet<>();

    public FlagsBuilder add(int flag) {
        flags.add(flag);
        return this;
    }
}
