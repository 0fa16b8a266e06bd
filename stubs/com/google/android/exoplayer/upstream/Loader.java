// Replacement for the loader of ExoPlayer 1.x (upstream.Loader; not served by any registry here),
// as src/main/java/com/google/android/exoplayer/util/ManifestFetcher.java calls it: it runs one
// loadable at a time on its own thread and calls the callback back on the main thread.
package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Loader {

    /**
     * Callback of a load: onLoadCompleted when it completed, onLoadError when it failed,
     * onLoadCanceled when it was canceled.
     */
    public interface Callback {
        void onLoadCompleted(Loadable loadable);
        void onLoadError(Loadable loadable, IOException e);
        void onLoadCanceled(Loadable loadable);
    }

    /**
     * Work the loader runs: cancelLoad() cancels it, isLoadCanceled() tells whether it was
     * canceled, load() does the load.
     */
    public interface Loadable {
        void cancelLoad();
        boolean isLoadCanceled();
        void load() throws IOException, InterruptedException;
    }

    private final ExecutorService executor;
    /**
     * Fixed to the main looper, while ExoPlayer's Loader posts callbacks to the looper of the
     * thread that starts the load.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Loadable current;

    public Loader(final String threadName) {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, threadName);
            }
        });
    }

    /**
     * Whether a load is running.
     */
    public boolean isLoading() {
        return current != null;
    }

    /**
     * Starts loading the loadable; the callback hears the outcome on the main thread.
     */
    public void startLoading(final Loadable loadable, final Callback callback) {
        // Starts even while a load runs, overwriting current so that isLoading() and release() see
        // only the newest; ExoPlayer's Loader asserts that no load is running.
        current = loadable;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                try {
                    loadable.load();
                } catch (IOException e) {
                    error = e;
                } catch (InterruptedException e) {
                    loadable.cancelLoad();
                } catch (RuntimeException e) {
                    error = new IOException(e);
                }
                final IOException loadError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        current = null;
                        if (loadable.isLoadCanceled()) {
                            callback.onLoadCanceled(loadable);
                        } else if (loadError != null) {
                            callback.onLoadError(loadable, loadError);
                        } else {
                            callback.onLoadCompleted(loadable);
                        }
                    }
                });
            }
        });
    }

    /**
     * Cancels a running load and stops the loader's thread.
     */
    public void release() {
        Loadable loadable = current;
        if (loadable != null) {
            loadable.cancelLoad();
        }
        executor.shutdownNow();
    }
}
