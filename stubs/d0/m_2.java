// Stand-in for the media player's ListenerSet "iteration finished" event: (listener, flags).
package d0;

import a0.q_2;

public interface m_2 {
    void b(Object listener, q_2 flags);
}
