// Replacement for the URI data source of ExoPlayer 1.x (upstream.UriDataSource; not served by any
// registry here), as src/main/java/com/google/android/exoplayer/util/ManifestFetcher.java uses it:
// it opens a URL for reading.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UriDataSource {

    /**
     * Opens the URL and returns the stream of its content.
     */
    public InputStream open(String url) throws IOException {
        // Unlike ExoPlayer's, which opens a DataSpec and returns its length.
        return new URL(url).openStream();
    }
}
