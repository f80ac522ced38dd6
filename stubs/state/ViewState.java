// Stand-in for a media-library metrics listener's mutable state.
package state;

import events.ConfigUpdate;

public class ViewState {
    public ConfigUpdate config;
    public long offsetX;
    public long offsetY;
    public int anchorPoint;
}
