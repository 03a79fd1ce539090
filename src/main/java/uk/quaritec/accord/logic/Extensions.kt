package uk.quaritec.accord.logic

import androidx.media3.common.MediaItem
import java.io.File

/** The local file of a song: the library's stored path, else a file Uri's path; null for online items. */
fun MediaItem.getFile(): File? =
    mediaMetadata.extras?.getString("Path")?.let(::File)
        ?: localConfiguration?.uri?.takeIf { it.scheme == "file" }?.path?.let(::File)
