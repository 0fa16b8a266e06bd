// Replacement, under its obfuscated name, for the URI loadable of ExoPlayer 1.x
// (upstream.UriLoadable; not served by any registry here), as
// src/main/java/com/google/android/a/h/j.java calls it: run by the loader o, it reads its URL
// through the data source and hands the stream to its parser, whose result a() returns.
package com.google.android.a.g;

import java.io.IOException;
import java.io.InputStream;

public final class s<T> implements o.c {

    /**
     * Parses what was read from a URL into the result.
     */
    public interface a_2<T> {
        T a(String url, InputStream inputStream) throws IOException;
    }

    private final String url;
    private final r dataSource;
    private final a_2<T> parser;
    private volatile T result;
    private volatile boolean canceled;

    public s(String url, r dataSource, a_2<T> parser) {
        this.url = url;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    /**
     * The parsed result, or null until a load has completed.
     */
    public T a() {
        return result;
    }

    @Override
    public void b() {
        canceled = true;
    }

    @Override
    public boolean c() {
        return canceled;
    }

    @Override
    public void d() throws IOException, InterruptedException {
        InputStream inputStream = dataSource.a(url);
        try {
            result = parser.a(url, inputStream);
        } finally {
            inputStream.close();
        }
    }
}
