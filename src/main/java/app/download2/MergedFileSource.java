/*
 * Points a media retriever (kind 0) or extractor (kind 1) at a file path. The path is read from a
 * shared holder only when invoked, so the file set there by then is the one used.
 */
package app.download2;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;

import app.lang.Holder;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Points a retriever (kind 0) or an extractor (kind 1) at the finished file. The file is read
 * from the holder when invoked.
 */
public final class MergedFileSource implements Function1 {
    public final Holder holder;
    public final int kind;

    public MergedFileSource(Holder holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object target) {
        // The holder must already hold a File, or this fails with NullPointerException.
        String path = ((File) holder.value).getPath();
        try {
            if (this.kind == 0) {
                ((MediaMetadataRetriever) target).setDataSource(path);
            } else {
                ((MediaExtractor) target).setDataSource(path);
            }
        } catch (Throwable e) {
            // Rethrows any failure unwrapped, including the extractor's checked IOException, which
            // Function1.invoke cannot declare.
            throw sneakyThrow(e);
        }
        return Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
