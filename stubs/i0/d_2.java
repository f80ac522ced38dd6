// Stand-in for the media player's analytics collector, built from a clock.
package i0;

import d0.f0_2;

public class d_2 {
    public final f0_2 clock;

    public d_2(f0_2 clock) {
        this.clock = clock;
    }
}
