package coil3.decode;

import kotlin.uuid.UuidKt;

/**
 * Metadata for an image source addressed by a file path; the path is kept as given, with no check
 * for null or empty.
 */
public final class AssetMetadata extends UuidKt {
    public final String filePath;

    public AssetMetadata(String filePath) {
        super(10);
        this.filePath = filePath;
    }
}
