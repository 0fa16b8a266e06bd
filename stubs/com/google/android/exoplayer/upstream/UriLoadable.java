// Replacement for the URI loadable of ExoPlayer 1.x (upstream.UriLoadable; not served by any
// registry here), as src/main/java/com/google/android/exoplayer/util/ManifestFetcher.java calls
// it: run by the Loader, it reads its URL through the data source and hands the stream to its
// parser, whose result getResult() returns.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public final class UriLoadable<T> implements Loader.Loadable {

    /**
     * Parses what was read from a URL into the result.
     */
    public interface Parser<T> {
        T parse(String url, InputStream inputStream) throws IOException;
    }

    private final String url;
    private final UriDataSource dataSource;
    private final Parser<T> parser;
    private volatile T result;
    private volatile boolean canceled;

    public UriLoadable(String url, UriDataSource dataSource, Parser<T> parser) {
        this.url = url;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    /**
     * The parsed result, or null until a load has completed.
     */
    public T getResult() {
        return result;
    }

    @Override
    public void cancelLoad() {
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        InputStream inputStream = dataSource.open(url);
        try {
            result = parser.parse(url, inputStream);
        } finally {
            inputStream.close();
        }
    }
}
