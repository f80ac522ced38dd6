/*
 * Holds an AssetManager and an asset name resolver together as one pair of final references.
 */
package app.webview;

import android.content.res.AssetManager;

public final class AssetLoaderConfig {
    public final AssetManager assets;
    public final base.AssetNameResolver loader;

    public AssetLoaderConfig(AssetManager assets, base.AssetNameResolver loader) {
        this.assets = assets;
        this.loader = loader;
    }

}
