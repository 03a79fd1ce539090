package uk.dalletec.innertube.models

import java.io.File

/**
 * The order is the preference: cover beats folder, folder beats front, front beats album.
 */
private val coverNames = listOf("cover", "folder", "front", "album")
private val imageExtensions = setOf("jpg", "jpeg", "png", "webp")

/** A cover image beside this song file: one named like a cover first, else any image there. */
fun File.findBestCover(): File? {
    // A missing parent or an unlistable folder gives null.
    val images = parentFile?.listFiles()
        ?.filter { it.isFile && it.extension.lowercase() in imageExtensions }
        ?.sortedBy { it.name }
        ?: return null
    // Any other image ranks after all cover names; the name sort makes ties go to the
    // alphabetically first, so b.png beats c.jpg.
    return images.minByOrNull { image ->
        coverNames.indexOf(image.nameWithoutExtension.lowercase()).takeIf { it >= 0 } ?: coverNames.size
    }
}
