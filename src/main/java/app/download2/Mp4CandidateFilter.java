/*
 * Predicate returning a Boolean. With mp4Only off, every source passes. With it on, a source must
 * clear a container check and then a protocol check, and failing either one rejects it.
 */
package app.download2;

import java.util.Collection;
import java.util.Locale;

import app.readonly.ListFactory;
import kotlin.jvm.functions.Function1;
import app.text.StringOps;
import app.text.StringUtils;

public final class Mp4CandidateFilter implements Function1 {

    public final boolean mp4Only;

    public Mp4CandidateFilter(boolean z) {
        this.mp4Only = z;
    }

    // When enabled, keeps only m4a/mp4 sources over http(s), or over a blank protocol
    // whose URL is not an m3u8 playlist.
    @Override
    public final Object invoke(Object obj) {
        DownloadSource downloadSource = (DownloadSource) obj;
        boolean z = true;
        if (this.mp4Only) {
            Collection collection = ListFactory.listOf(new String[]{"m4a", "mp4"});
            String container = downloadSource.container;
            String lowerContainer;
            if (container != null) {
                // Locale.ROOT keeps the lowercasing independent of the device language; a null
                // container stays null and matches neither list entry.
                lowerContainer = container.toLowerCase(Locale.ROOT);
            } else {
                lowerContainer = null;
            }
            if (collection.contains(lowerContainer)) {
                // The protocol is lowercased without a null check, so it must be non-null for any
                // source that passes the container check.
                String lowerCase = downloadSource.protocol.toLowerCase(Locale.ROOT);
                if (!ListFactory.listOf(new String[]{"http", "https"}).contains(lowerCase)) {
                    if (!StringUtils.isBlank(lowerCase)) {
                        z = false;
                    } else {
                        // Example: a blank protocol with resourceUrl "v/a.m3u8?t=1" leaves
                        // "v/a.m3u8" before the '?', which ends with ".m3u8", so the source is
                        // rejected. Any other protocol that is neither blank nor http(s) was
                        // already rejected above.
                        String substringBefore = StringUtils.substringBefore(downloadSource.resourceUrl, '?');
                        if (StringOps.endsWith(substringBefore, ".m3u8", true)) {
                            z = false;
                        }
                    }
                }
            } else {
                z = false;
            }
        }
        return Boolean.valueOf(z);
    }
}
