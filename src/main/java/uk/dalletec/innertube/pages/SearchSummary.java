/*
 * Pairs a title with a list of items and compares, hashes and prints instances by both fields.
 */
package uk.dalletec.innertube.pages;

import java.util.ArrayList;

public final class SearchSummary {
    public final ArrayList items;
    public final String title;

    public SearchSummary(String title, ArrayList items) {
        this.title = title;
        this.items = items;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SearchSummary)) {
            return false;
        }
        SearchSummary searchSummary = (SearchSummary) other;
        // Both fields of this instance must be non-null or this throws; list equality is element
        // by element, in order.
        if (this.title.equals(searchSummary.title) && this.items.equals(searchSummary.items)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // For title "a" (hash 97) this gives 3007, to which the list's hash is added.
        int hashCode = this.title.hashCode() * 31;
        return this.items.hashCode() + hashCode;
    }

    public final String toString() {
        return "SearchSummary(title=" + this.title + ", items=" + this.items + ")";
    }
}
