package uk.quaritec.accord.logic.credits

/** One role of a track's credits and the people credited with it. */
data class CreditSection(val role: String, val names: List<String>)

/**
 * Why a fetch gave no credits: the service rate-limited it, or no credits were available.
 */
enum class CreditsError { RATE_LIMIT, UNAVAILABLE }

/** What SpotifyCreditsClient.fetchCredits gives the credits page. */
sealed class CreditsFetchResult {
    /**
     * An empty list is still a success.
     */
    data class Success(val credits: List<CreditSection>) : CreditsFetchResult()
    data class Error(val reason: CreditsError) : CreditsFetchResult()
}
