/*
 * Holds a file path string as ImageSource metadata, readable through the public final field or its
 * getter.
 */
package coil3.decode;

public final class AssetMetadata extends ImageSource.Metadata {
    public final String filePath;

    public AssetMetadata(String filePath) {
        super();
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
