// Stand-in for the Flutter asset-name resolver paired with an AssetManager; only stored.
package a0;

public class p0_2 {
}
