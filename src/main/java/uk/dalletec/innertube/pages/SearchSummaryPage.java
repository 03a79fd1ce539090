/*
 * Wraps a list of summaries and hands equality, hashing and printing to that list.
 */
package uk.dalletec.innertube.pages;

import java.util.ArrayList;

public final class SearchSummaryPage {
    public final ArrayList summaries;

    public SearchSummaryPage(ArrayList summaries) {
        this.summaries = summaries;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SearchSummaryPage)) {
            return false;
        }
        // Equal only when both lists hold equal elements in the same order; a null summaries field
        // on this instance throws.
        return this.summaries.equals(((SearchSummaryPage) other).summaries);
    }

    public final int hashCode() {
        // Matches the list's hash, so pages that are equal under equals hash alike.
        return this.summaries.hashCode();
    }

    public final String toString() {
        return "SearchSummaryPage(summaries=" + this.summaries + ")";
    }
}
