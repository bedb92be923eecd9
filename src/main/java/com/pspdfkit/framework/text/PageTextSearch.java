package com.pspdfkit.framework.text;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityManagerCompat;

import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.SharedResources;
import com.pspdfkit.framework.jni.License;
import com.pspdfkit.framework.utilities.PDFLog;
import com.pspdfkit.framework.utilities.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.functions.Func1;

public final class PageTextSearch {

    public static Observable<SearchResult> search(final Context context, final PSPDFDocument document, final String query, final int snippetSize) {
        // This query opens a dialog instead of searching, so it must be called on the UI thread,
        // and no results are emitted.
        if (query.equals("pspdf:info")) {
            // Display JSON license data.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("PSPDFKit for Android 2.1.1");
            License.license();
            builder.setMessage(License.rawJsonString())
                    .setPositiveButton("Dismiss", null);
            builder.create().show();
            return Observable.empty();
        }
        // Whitespace-only or empty queries emit nothing; a null query throws before this check.
        if (query.trim().length() == 0) {
            return Observable.empty();
        }

        // Escape all special chars in the search string.
        final String[] queryWords = query.trim().split("\\s+");
        StringBuilder escapedQuery = new StringBuilder();
        for (int i = 0; i < queryWords.length; i++) {
            // Each word is escaped so it matches literally, and the words are joined by \s+ so any
            // run of whitespace in the page matches a single gap.
            escapedQuery.append(queryWords[i].replaceAll("([{}()\\[\\].+*?^$\\\\|])", "\\\\$1"));
            // Only add whitespace if there's more than one word.
            if (i < queryWords.length - 1) {
                escapedQuery.append("\\s+");
            }
        }

        // The lowercased regex, compiled again for every page.
        final String patternString = escapedQuery.toString().toLowerCase(Locale.getDefault());

        // Pages are fetched lazily, one by one, so take() below stops text extraction once enough
        // results arrive.
        Observable<Pair<Integer, String>> pageTexts = Observable.range(0, document.getPageCount())
                // Fetch the text of every page.
                .map(new Func1<Integer, Pair<Integer, String>>() {
                    @Override
                    public Pair<Integer, String> call(final Integer pageIndex) {
                        String pageText = document.getPageText(pageIndex);
                        return new Pair<>(pageIndex, pageText);
                    }
                });
        // Called for its side effect before ThreadUtils.schedulers is used.
        SharedResources.getSchedulers();
        // Actually perform the search in a background thread.
        Observable<SearchResult> searchResultObservable = pageTexts
                .subscribeOn(ThreadUtils.schedulers.renderPool.getScheduler(3))
                // The meat: perform the actual matching.
                .flatMap(new Func1<Pair<Integer, String>, Observable<SearchResult>>() {
                    @Override
                    public Observable<SearchResult> call(final Pair<Integer, String> pageIndexAndPageText) {
                        final int pageIndex = pageIndexAndPageText.first;
                        final String pageText = pageIndexAndPageText.second;
                        if (pageText == null) {
                            return Observable.empty();
                        }

                        List<SearchResult> foundResults = new ArrayList<>();

                        // Create the regex matcher.
                        final Matcher pageMatcher = Pattern.compile(patternString).matcher(pageText.toLowerCase(Locale.getDefault()));

                        // Look for results.
                        while (pageMatcher.find()) {
                            int start = pageMatcher.start();
                            int end = pageMatcher.end();

                            // Get the highlight rects of the matched text range.
                            List<RectF> pageRects = new ArrayList<>();
                            // start and end come from the lowercased text and are used as offsets
                            // into the original page text.
                            for (RectF rect : document.getInternal().getTextBlock(pageIndex, start, end - start).getRects()) {
                                // Make sure left <= right and top <= bottom.
                                rect.sort();
                                pageRects.add(rect);
                            }

                            // Compute the snippet window around the middle of the match.
                            String stripped = query.replaceAll("\\s+", " ").trim();
                            // Uses the raw query length, not the matched length. Example: start
                            // 100, query length 6, snippetSize 40 gives matchMiddle 103, window 83
                            // to 123.
                            final int matchMiddle = start + (query.length() / 2);
                            int textStart = Math.max(0, matchMiddle - (snippetSize / 2));
                            int textEnd = Math.min(pageText.length(), matchMiddle + (snippetSize / 2));

                            // Extract a clean snippet text, with whitespace collapsed into single
                            // spaces and control characters removed.
                            String rawText = pageText.substring(textStart, textEnd);
                            String cleanText = rawText
                                    .replaceAll("\\s+", " ")
                                    .replaceAll("\\p{C}", "");

                            StringBuilder rewritten = new StringBuilder(cleanText);
                            // Append an ellipsis at the end of the snippet text.
                            if (textEnd < pageText.length()) {
                                rewritten.append('\u2026');
                            }
                            // Prepend an ellipsis at the beginning of the snippet text.
                            if (textStart > 0) {
                                rewritten.insert(0, '\u2026');
                            }
                            SearchResult.TextSnippet snippet;
                            // When the query is at least as long as the snippet, the whole snippet
                            // is highlighted.
                            if (stripped.length() >= snippetSize) {
                                // If the matched portion is longer than the supposed snippet,
                                // highlight the whole snippet.
                                snippet = new SearchResult.TextSnippet(rewritten.toString(),
                                        0, rewritten.toString().length());
                            } else {
                                // Highlight the part of the snippet that the search matched.
                                int matchOffset = rewritten.toString()
                                        .toLowerCase(Locale.getDefault())
                                        .indexOf(stripped.toLowerCase(Locale.getDefault()));
                                // If the collapsed query is not found in the snippet, highlighting
                                // starts at offset 0.
                                if (matchOffset < 0) {
                                    matchOffset = 0;
                                }
                                // Snippets of two characters or less are left empty.
                                if (rewritten.length() > 2) {
                                    snippet = new SearchResult.TextSnippet(rewritten.toString(),
                                            matchOffset, matchOffset + stripped.length());
                                } else {
                                    snippet = new SearchResult.TextSnippet("", 0, 0);
                                }
                            }

                            // Add to the found results.
                            foundResults.add(new SearchResult(pageIndex, start, pageRects, snippet));

                            // Sort all the found results so far by the vertical position of their
                            // first rect, results without rects last.
                            Collections.sort(foundResults, new Comparator<SearchResult>() {
                                @Override
                                public int compare(final SearchResult lhs, final SearchResult rhs) {
                                    if (lhs.pageRects.size() == 0) {
                                        return rhs.pageRects.size() == 0 ? 0 : 1;
                                    }
                                    if (rhs.pageRects.size() == 0) {
                                        return -1;
                                    }
                                    // Later matches on the page are ordered by the center of their
                                    // first rect, higher Y first. Only equal centers compare
                                    // equal.
                                    // Resorting after each match costs quadratic time on pages
                                    // with many hits.
                                    return Float.compare(rhs.pageRects.get(0).centerY(), lhs.pageRects.get(0).centerY());
                                }
                            });
                        }

                        // Emit all matches of this page.
                        return Observable.from(foundResults);
                    }
                });

        // Try to guess whether we are in a low-memory environment. If so, return a more limited
        // set of matches. Emulators with a small heap also get a warning.
        boolean lowMemoryDevice = ActivityManagerCompat.isLowRamDevice(
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (!lowMemoryDevice) {
            // Converts bytes to megabytes; a heap under 96 MB is treated as low memory.
            long heapSize = Runtime.getRuntime().maxMemory() / 1048576L;
            if (Build.FINGERPRINT.startsWith("generic") && heapSize < 96) {
                PDFLog.logError(Log.ERROR, "PSPDFKit.Device", "================ WARNING - Heap size in your emulator is set unrealistically low "
                        + "and might cause OOM issues which will not appear on actual devices. ================");
            }
            if (heapSize < 96) {
                lowMemoryDevice = true;
            }
        }

        // Caps total results at 350 on low-memory devices and 500 otherwise; unsubscribing stops
        // fetching further pages.
        Observable<SearchResult> limitedResults = searchResultObservable.take(lowMemoryDevice ? 350 : 500);
        SharedResources.getSchedulers();
        return limitedResults.subscribeOn(ThreadUtils.schedulers.renderPool.getScheduler(3));
    }

}
