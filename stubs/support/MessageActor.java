// Stand-in for androidx.datastore's SimpleActor (store library piece): pending count, scope, consumer and queue.
package support;

import counters.CounterHolder;
import jobs.Scope;
import queues.QueueChannel;

public class MessageActor {
    public final CounterHolder counter;
    public final Scope scope;
    public final Object consumer;
    public final QueueChannel queue;

    public MessageActor(CounterHolder counter, Scope scope, Object consumer, QueueChannel queue) {
        this.counter = counter;
        this.scope = scope;
        this.consumer = consumer;
        this.queue = queue;
    }
}
