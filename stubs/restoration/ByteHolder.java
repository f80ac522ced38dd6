// Stand-in for the Flutter engine's RestorationChannel: keeps the restoration data the framework last pushed.
package restoration;

public class ByteHolder {
    public byte[] data;
}
