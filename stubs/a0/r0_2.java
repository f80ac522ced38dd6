// Stand-in for the media player's Player.Listener: D = player error, f = events done, h and s = int-valued events.
package a0;

import player.ListenerEvent;

public interface r0_2 {
    void D(ListenerEvent error);

    void f();

    void h(int value);

    void s(int value);
}
