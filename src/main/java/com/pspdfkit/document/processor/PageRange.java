package com.pspdfkit.document.processor;

import java.util.Collections;
import java.util.List;

/**
 * A range of pages to be copied.
 */
public class PageRange {

    /**
     * An empty list of ranges, meaning all pages.
     */
    public static final List<PageRange> ALL_PAGES = Collections.emptyList();

    private final int firstPage;
    private final int numberOfPages;

    /**
     * Creates a list holding a single range of one page.
     * @param firstPage The page number to copy.
     * @return A list with a single PageRange.
     */
    public static List<PageRange> singlePage(int firstPage) {
        // The factories validate input, but the public constructor does not, so a negative start
        // or length can still be built directly.
        if(firstPage < 0) {
            throw new IllegalArgumentException("Invalid range. Page number has to be >= 0");
        }

        return Collections.singletonList(new PageRange(firstPage, 1));
    }

    /**
     * Creates a list holding a single range with a specific amount of pages, starting with the given page number.
     * @param firstPage The page number from which to start copying.
     * @param length The amount of pages to copy.
     * @return A list with a single PageRange.
     */
    public static List<PageRange> singleRange(int firstPage, int length) {
        if(firstPage < 0) {
            throw new IllegalArgumentException("Invalid range. Page number has to be >= 0");
        }
        if(length <= 0) {
            throw new IllegalArgumentException("Invalid range. length has to be >= 1");
        }

        return Collections.singletonList(new PageRange(firstPage, length));
    }

    /**
     * @param firstPage The first page of this range (inclusive), 0-based.
     * @param numberOfPages The number of pages in this range.
     */
    public PageRange(int firstPage, int numberOfPages) {
        this.firstPage = firstPage;
        this.numberOfPages = numberOfPages;
    }

    /**
     * Returns the first page (inclusive) of the range.
     * @return A zero based index of the page.
     */
    public int getFirstPage() {
        return firstPage;
    }

    /**
     * @return The number of pages from {@link #getFirstPage()} onwards.
     */
    public int getNumberOfPages() {
        return numberOfPages;
    }

    /**
     * Checks if the page number is in this range.
     * @param number The 0-based page number, inclusive.
     * @return {@code true} when the page is between {@link #getFirstPage()} and {@code getFirstPage + getNumberOfPages}.
     */
    public boolean isPageInRange(int number) {
        // The range is half-open: first 3 with 2 pages covers 3 and 4, not 5. A length of zero or
        // less contains no page.
        return number >= firstPage && number < firstPage + numberOfPages;
    }

    /**
     * Value equality on start and length, so the same range built twice compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PageRange pageRange = (PageRange) o;

        return firstPage == pageRange.firstPage && numberOfPages == pageRange.numberOfPages;
    }

    @Override
    public int hashCode() {
        int result = firstPage;
        result = 31 * result + numberOfPages;
        return result;
    }
}
