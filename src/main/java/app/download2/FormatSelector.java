/*
 * Chooses one DownloadSource from a candidate list. It filters the list lazily, sorts the
 * survivors with a chain of comparators, and returns the first one, or null when none survive.
 * pickBestSource narrows by type and an AVC-only option, while pickDefaultSource narrows by type
 * and a size limit taken from a reference source. The shared INSTANCE also lazily creates the
 * DiagnosticsReporter singleton.
 */
package app.download2;

import android.content.Context;

import app.lazy.FilteringSequence;
import app.lazy.FilteringSequenceIterator;
import app.readonly.ListSequence;
import app.text.StringOps;
import app.text.StringUtils;
import app.webview.MapperFunction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public final class FormatSelector {
    public static final FormatSelector INSTANCE = new FormatSelector();

    /**
     * Null becomes the empty string and returns false. Otherwise the trimmed,
     * Locale.ROOT-lowercased value must equal h264, h.264 or avc, or start with avc1 or avc3; "
     * AVC1.64001F " passes and "hev1" does not.
     */
    public static boolean isAvcCodec(String codec) {
        String lowerCase = codec != null ? StringUtils.trim(codec).toString().toLowerCase(Locale.ROOT) : null;
        String normalized = lowerCase != null ? lowerCase : "";
        return normalized.equals("h264") || normalized.equals("h.264") || normalized.equals("avc")
                || StringOps.startsWith(normalized, "avc1", false)
                || StringOps.startsWith(normalized, "avc3", false);
    }

    /**
     * Null or non-positive sides count as missing. It returns the smaller of two present sides,
     * the only side present, or 0: 1920x1080 gives 1080, and width 720 with height 0 gives 720.
     */
    public static int minDimension(DownloadSource downloadSource) {
        Integer width = downloadSource.width;
        Integer height = null;
        if (width == null || width.intValue() <= 0) {
            width = null;
        }
        Integer sourceHeight = downloadSource.height;
        if (sourceHeight != null && sourceHeight.intValue() > 0) {
            height = sourceHeight;
        }
        if (width != null && height != null) {
            return Math.min(width.intValue(), height.intValue());
        }
        if (height != null) {
            return height;
        }
        if (width != null) {
            return width;
        }
        return 0;
    }

    /**
     * Wraps the candidates in filters and comparators built around the target, drains the filtered
     * sequence into a list, sorts only when two or more remain, and returns the head or null.
     */
    public static DownloadSource pickBestSource(DownloadSource targetSource, ArrayList candidates, boolean avcOnly) {
        ListSequence allCandidates = new ListSequence(0, candidates);
        MapperFunction typeFilter = new MapperFunction(10);
        FilteringSequence typed = new FilteringSequence(allCandidates, true, typeFilter);
        Mp4CandidateFilter filterByAvc = new Mp4CandidateFilter(avcOnly);
        FilteringSequence filtered = new FilteringSequence(typed, true, filterByAvc);
        MatchComparator byMatch = new MatchComparator(targetSource, 0);
        ChainedComparator thenBy = new ChainedComparator(byMatch, targetSource, 0);
        ScoreComparator order = new ScoreComparator(thenBy, 0);
        ArrayList sorted = new ArrayList<>();
        FilteringSequenceIterator filteredIterator = new FilteringSequenceIterator(filtered);
        while (filteredIterator.hasNext()) {
            sorted.add(filteredIterator.next());
        }
        // Collections.sort is stable, so candidates the comparator ties keep their input order.
        if (sorted.size() > 1) {
            Collections.sort(sorted, order);
        }
        Iterator it = sorted.iterator();
        return (DownloadSource) (!it.hasNext() ? null : it.next());
    }

    public DiagnosticsReporter getInstance(Context context) {
        DiagnosticsReporter diagnosticsReporter = DiagnosticsReporter.instance;
        if (diagnosticsReporter == null) {
            DiagnosticsReporter created;
            // The field is read again under the lock, so two threads that both saw null create
            // only one reporter; the context of the creating call is the one kept.
            synchronized (this) {
                created = DiagnosticsReporter.instance;
                if (created == null) {
                    created = new DiagnosticsReporter(context);
                    DiagnosticsReporter.instance = created;
                }
            }
            return created;
        }
        return diagnosticsReporter;
    }

    public DownloadSource pickDefaultSource(DownloadSource defaultSource, ArrayList candidates) {
        int dimension = minDimension(defaultSource);
        Integer positiveDimension = dimension;
        if (dimension <= 0) {
            positiveDimension = null;
        }
        // The reference source's smaller side becomes the limit, with 1080 as the fallback when it
        // has no size; a 1280x720 default gives 720.
        int maxDimension = positiveDimension != null ? positiveDimension.intValue() : 1080;
        ListSequence allCandidates = new ListSequence(0, candidates);
        MapperFunction typeFilter = new MapperFunction(9);
        FilteringSequence typed = new FilteringSequence(allCandidates, true, typeFilter);
        MinLimitFilter resolutionFilter = new MinLimitFilter(maxDimension);
        FilteringSequence filtered = new FilteringSequence(typed, true, resolutionFilter);
        MatchComparator byMatch = new MatchComparator(defaultSource, 1);
        ScoreComparator step = new ScoreComparator(byMatch, 1);
        ChainedComparator thenBy = new ChainedComparator(step, defaultSource, 1);
        ScoreComparator withSelector = new ScoreComparator(thenBy, this);
        ScoreComparator order = new ScoreComparator(withSelector, 3);
        ArrayList sorted = new ArrayList<>();
        FilteringSequenceIterator filteredIterator = new FilteringSequenceIterator(filtered);
        while (filteredIterator.hasNext()) {
            sorted.add(filteredIterator.next());
        }
        if (sorted.size() > 1) {
            Collections.sort(sorted, order);
        }
        Iterator it = sorted.iterator();
        return (DownloadSource) (it.hasNext() ? it.next() : null);
    }
}
