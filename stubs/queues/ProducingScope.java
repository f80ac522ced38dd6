// Stand-in for kotlinx.coroutines.channels.ProducerScope (coroutine library piece).
package queues;

public interface ProducingScope {
}
