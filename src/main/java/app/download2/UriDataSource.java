package app.download2;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Points an extractor (kind 0) or a retriever (kind 1) at a content:// or file:// URI through the
 * manager's context.
 */
public final class UriDataSource implements Function1 {
    /**
     * Read only when invoke runs, so the manager's context is used at that moment, not at
     * construction.
     */
    public final Uri uri;
    public final DownloadManager manager;
    public final int kind;

    public UriDataSource(Uri uri, DownloadManager manager, int kind) {
        this.uri = uri;
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object target) {
        // invoke cannot declare checked exceptions, so anything setDataSource throws, including
        // IOException, is rethrown unchanged.
        try {
            if (this.kind == 0) {
                ((MediaExtractor) target).setDataSource(manager.context, uri, null);
            } else {
                ((MediaMetadataRetriever) target).setDataSource(manager.context, uri);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        return Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable leaves unwrapped. The return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
