/*
 * Single-method callback that receives a non-null search query.
 */
package uk.quaritec.accord.ui.search;

import androidx.annotation.NonNull;

public interface SearchQueryHandler {
    void setQuery(@NonNull String query);
}
