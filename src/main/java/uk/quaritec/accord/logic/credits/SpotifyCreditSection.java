/*
 * Pairs a title with a list of entries and compares, hashes and prints instances by both fields.
 */
package uk.quaritec.accord.logic.credits;

import java.util.ArrayList;

public final class SpotifyCreditSection {
    public final ArrayList entries;
    public final String title;

    public SpotifyCreditSection(String title, ArrayList entries) {
        this.title = title;
        this.entries = entries;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SpotifyCreditSection)) {
            return false;
        }
        SpotifyCreditSection spotifyCreditSection = (SpotifyCreditSection) other;
        // Title and entries are compared with their own equals, so neither may be null on this
        // instance, and entry order matters.
        if (this.title.equals(spotifyCreditSection.title) && this.entries.equals(spotifyCreditSection.entries)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // Title hash times 31 plus the list hash; both fields must be non-null.
        return this.entries.hashCode() + (this.title.hashCode() * 31);
    }

    public final String toString() {
        return "SpotifyCreditSection(title=" + this.title + ", entries=" + this.entries + ")";
    }
}
