// Stand-in for kotlinx atomicfu's AtomicInt holder (coroutine library piece).
package counters;

import java.util.concurrent.atomic.AtomicInteger;

public class CounterHolder {
    public final AtomicInteger value;

    public CounterHolder(int initial) {
        this.value = new AtomicInteger(initial);
    }
}
