// Stand-in for the part of the Flutter engine's MethodChannel that the reply path reads: the channel's codec.
package messenger;

public class CodecHolder {
    public final MethodCodec codec;

    public CodecHolder(MethodCodec codec) {
        this.codec = codec;
    }
}
