/*
 * Holds what the catalogue calls return; a null continuation means there is no further page to ask
 * for.
 */
package uk.dalletec.innertube.pages

import uk.dalletec.innertube.models.AlbumItem
import uk.dalletec.innertube.models.ArtistItem
import uk.dalletec.innertube.models.BrowseEndpoint
import uk.dalletec.innertube.models.SongItem
import uk.dalletec.innertube.models.YTItem

data class AlbumPage(val album: AlbumItem, val songs: List<SongItem>)

/**
 * moreEndpoint, when present, is what artistItems takes to open the section's full list.
 */
data class ArtistSection(val title: String, val items: List<YTItem>, val moreEndpoint: BrowseEndpoint?)

data class ArtistPage(val artist: ArtistItem, val sections: List<ArtistSection>)

data class ArtistItemsPage(val title: String, val items: List<YTItem>, val continuation: String?)

data class ArtistItemsContinuationPage(val items: List<YTItem>, val continuation: String?)

data class SearchResult(val items: List<YTItem>, val continuation: String?)
