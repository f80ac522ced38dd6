package app.webview;

import android.content.res.AssetManager;

public final class AssetLoaderConfig {
    public final AssetManager assets;
    public final a0.p0_2 loader;

    public AssetLoaderConfig(AssetManager assets, a0.p0_2 loader) {
        this.assets = assets;
        this.loader = loader;
    }

}
