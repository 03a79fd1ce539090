/*
 * Feeds one JSON array of six mixed entries to the Spotify and Deezer parsers. It checks which
 * entries survive and how their fields are cleaned, and that bodies which are not an array give
 * empty lists instead of throwing.
 */
package uk.quaritec.accord.logic

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.quaritec.accord.logic.recommendations.DeezerRecommendationsClient
import uk.quaritec.accord.logic.recommendations.SpotifyRecommendation
import uk.quaritec.accord.logic.recommendations.SpotifyRecommendationsClient

@RunWith(RobolectricTestRunner::class)
class RecommendationParsingTest {
    /**
     * Only the first two entries pass: the album, the capitalised "Track", the blank title and the
     * bare number are dropped, while the untyped entry is kept.
     */
    private val body = """[
        {"type":"track","title":" One ","subtitle":"A","thumbnail":"http://t/1"},
        {"title":"Two","subtitle":"","author":"B","thumbnail":"  "},
        {"type":"album","title":"Three","subtitle":"C"},
        {"type":"Track","title":"Four"},
        {"type":"track","title":"   ","subtitle":"D"},
        5
    ]"""

    @Test
    fun spotifyKeepsTracksAndDropsBlankTitles() {
        val list = SpotifyRecommendationsClient.parseRecommendations(body)
        // " One " is trimmed, and a blank or missing thumbnail becomes null.
        assertEquals(
            listOf(SpotifyRecommendation("One", "A", "http://t/1"), SpotifyRecommendation("Two", "", null)),
            list,
        )
    }

    @Test
    fun deezerFallsBackToAuthor() {
        val list = DeezerRecommendationsClient.parseRecommendations(body)
        // The empty subtitle of the second entry is replaced by its author, "B".
        assertEquals(SpotifyRecommendation("Two", "B", null), list[1])
        assertEquals(2, list.size)
    }

    @Test
    fun malformedOrObjectBodiesGiveEmptyLists() {
        for (bad in listOf("{\"type\":\"track\"}", "not json", "")) {
            assertEquals(emptyList<Any>(), SpotifyRecommendationsClient.parseRecommendations(bad))
            assertEquals(emptyList<Any>(), DeezerRecommendationsClient.parseRecommendations(bad))
        }
    }

    @Test
    fun queryJoinsNonBlankParts() {
        assertEquals("Song Artist", SpotifyRecommendation("Song", "Artist", null).query)
        // A blank subtitle is left out rather than joined as a trailing space.
        assertEquals("Song", SpotifyRecommendation("Song", " ", null).query)
    }
}
