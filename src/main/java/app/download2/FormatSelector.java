package app.download2;

import android.content.Context;

import app.readonly.ListSequence;
import functions.OrderKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import sequences.FilteredIterator;
import sequences.FilteredSequence;
import strings.StringOps;
import strings.StringUtils;

public final class FormatSelector {
    public static final FormatSelector INSTANCE = new FormatSelector();

    /**
     * Matching ignores case and surrounding whitespace; null and blank codecs are never AVC.
     * Profile strings such as "avc1.64001f" match by their prefix.
     */
    public static boolean isAvcCodec(String codec) {
        String lowerCase = codec != null ? StringOps.trim(codec).toString().toLowerCase(Locale.ROOT) : null;
        String normalized = lowerCase != null ? lowerCase : "";
        return normalized.equals("h264") || normalized.equals("h.264") || normalized.equals("avc")
                || StringUtils.startsWith(normalized, "avc1", false)
                || StringUtils.startsWith(normalized, "avc3", false);
    }

    /**
     * Returns the smaller positive side, or the one positive side when only one is known, or 0
     * when neither is known. Example: 1920x1080 gives 1080, and a null width with height 720 gives
     * 720.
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
     * Returns the first candidate after filtering and sorting, or null when no candidate passes
     * the filters. When avcOnly is set, the AVC filter is applied before sorting.
     */
    public static DownloadSource pickBestSource(DownloadSource targetSource, ArrayList candidates, boolean avcOnly) {
        ListSequence allCandidates = new ListSequence(0, candidates);
        OrderKey typeFilter = new OrderKey(10);
        FilteredSequence typed = new FilteredSequence(allCandidates, true, typeFilter);
        FilterByAvc filterByAvc = new FilterByAvc(avcOnly);
        FilteredSequence filtered = new FilteredSequence(typed, true, filterByAvc);
        SourceComparator byMatch = new SourceComparator(targetSource, 0);
        SecondaryComparator thenBy = new SecondaryComparator(byMatch, targetSource, 0);
        CompositeComparator order = new CompositeComparator(thenBy, 0);
        ArrayList sorted = new ArrayList<>();
        FilteredIterator filteredIterator = new FilteredIterator(filtered);
        while (filteredIterator.hasNext()) {
            sorted.add(filteredIterator.next());
        }
        // Sorting is skipped for zero or one element, since the order cannot change.
        if (sorted.size() > 1) {
            Collections.sort(sorted, order);
        }
        Iterator it = sorted.iterator();
        return (DownloadSource) (!it.hasNext() ? null : it.next());
    }

    /**
     * Double-checked creation. The second read inside the lock stops two threads from each
     * building a reporter. The context given by the first caller is the one the reporter keeps.
     */
    public DiagnosticsReporter getInstance(Context context) {
        DiagnosticsReporter diagnosticsReporter = DiagnosticsReporter.instance;
        if (diagnosticsReporter == null) {
            DiagnosticsReporter created;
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
        // A source with no positive dimension falls back to a 1080 ceiling for the resolution
        // filter.
        int dimension = minDimension(defaultSource);
        Integer positiveDimension = dimension;
        if (dimension <= 0) {
            positiveDimension = null;
        }
        int maxDimension = positiveDimension != null ? positiveDimension.intValue() : 1080;
        ListSequence allCandidates = new ListSequence(0, candidates);
        OrderKey typeFilter = new OrderKey(9);
        FilteredSequence typed = new FilteredSequence(allCandidates, true, typeFilter);
        ResolutionFilter resolutionFilter = new ResolutionFilter(maxDimension);
        FilteredSequence filtered = new FilteredSequence(typed, true, resolutionFilter);
        SourceComparator byMatch = new SourceComparator(defaultSource, 1);
        CompositeComparator step = new CompositeComparator(byMatch, 1);
        SecondaryComparator thenBy = new SecondaryComparator(step, defaultSource, 1);
        // The comparator chain is built inner-first, so later wrappers decide only how elements
        // that still tie are ordered.
        CompositeComparator withSelector = new CompositeComparator(thenBy, this);
        CompositeComparator order = new CompositeComparator(withSelector, 3);
        ArrayList sorted = new ArrayList<>();
        FilteredIterator filteredIterator = new FilteredIterator(filtered);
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
