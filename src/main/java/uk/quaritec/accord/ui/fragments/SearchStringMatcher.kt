package uk.quaritec.accord.ui.fragments

class SearchStringMatcher(private val match: String, private val classId: Int) : (String) -> Boolean {
    // Every variant is an exact match against the captured string
    override fun invoke(candidate: String): Boolean {
        return when (classId) {
            0 -> candidate == match
            1 -> candidate == match
            2 -> candidate == match
            else -> candidate == match
        }
    }
}
