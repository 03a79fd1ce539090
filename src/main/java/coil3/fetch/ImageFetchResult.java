/*
 * Holds the outcome of a fetch that produced an image directly: the image, whether it was sampled,
 * and its data source, with value-based equals, hashCode and toString.
 */
package coil3.fetch;

import coil3.Image;
import coil3.decode.DataSource;

public final class ImageFetchResult implements FetchResult {
    public final DataSource dataSource;
    public final Image image;
    public final boolean isSampled;

    public ImageFetchResult(Image image, boolean isSampled, DataSource dataSource) {
        this.image = image;
        this.isSampled = isSampled;
        this.dataSource = dataSource;
    }

    // The accessors coil's own code calls.
    public Image getImage() {
        return image;
    }

    public boolean isSampled() {
        return isSampled;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public final boolean equals(Object ob) {
        if (this == ob) {
            return true;
        }
        if (!(ob instanceof ImageFetchResult)) {
            return false;
        }
        ImageFetchResult imageFetchResult = (ImageFetchResult) ob;
        // Images compare with equals but data sources by reference; a null image in this result
        // throws a NullPointerException here.
        return this.image.equals(imageFetchResult.image) && this.isSampled == imageFetchResult.isSampled && this.dataSource == imageFetchResult.dataSource;
    }

    public final int hashCode() {
        // For an image hash of 1 and isSampled true: 31 * 1 = 31, plus 1231 gives 1262, times 31
        // gives 39122, and the data source hash is then added.
        return this.dataSource.hashCode() + ImageFetchHelpers.hashWithBoolean(31 * this.image.hashCode(), 31, this.isSampled);
    }

    public final String toString() {
        return "ImageFetchResult(image=" + this.image + ", isSampled=" + this.isSampled + ", dataSource=" + this.dataSource + ')';
    }
}
