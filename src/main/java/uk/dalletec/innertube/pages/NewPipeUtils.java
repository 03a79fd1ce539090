/*
 * Class initialization runs once and gives the shared YouTube.innerTube object a new OkHttpClient.
 */
package uk.dalletec.innertube.pages;

import okhttp3.OkHttpClient;

import uk.dalletec.innertube.InnerTube;
import uk.dalletec.innertube.YouTube;

public abstract class NewPipeUtils {

    public static final int initialized;

    // Touching this class installs the shared downloader.
    static {
        initialized = 0;
        InnerTube innerTube = YouTube.innerTube;
        // Throws NullPointerException here if YouTube.innerTube is null, before any client is set.
        innerTube.getClass();
        innerTube.getClass();
        innerTube.setHttpClient(new OkHttpClient());
    }
}
