// Stand-in for the Flutter asset-name resolver paired with an AssetManager; only stored.
package base;

public class AssetNameResolver {
}
