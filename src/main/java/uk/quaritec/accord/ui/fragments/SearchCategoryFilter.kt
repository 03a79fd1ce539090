package uk.quaritec.accord.ui.fragments

/** The kinds of library items the library tab's results show. */
enum class SearchCategoryFilter { ALL, ARTISTS, ALBUMS, SONGS, PLAYLISTS }
