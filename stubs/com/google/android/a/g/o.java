// Replacement, under its obfuscated name, for the loader of ExoPlayer 1.x (upstream.Loader; not
// served by any registry here), as src/main/java/com/google/android/a/h/j.java calls it: it runs
// one loadable at a time on its own thread and calls the callback back on the main thread.
package com.google.android.a.g;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class o {

    /**
     * Callback of a load: a(loadable) when it completed, a(loadable, e) when it failed, b(loadable)
     * when it was canceled.
     */
    public interface a_2 {
        void a(c loadable);
        void a(c loadable, IOException e);
        void b(c loadable);
    }

    /**
     * Work the loader runs: b() cancels it, c() tells whether it was canceled, d() does the load.
     */
    public interface c {
        void b();
        boolean c();
        void d() throws IOException, InterruptedException;
    }

    private final ExecutorService executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile c current;

    public o(final String threadName) {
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
    public boolean a() {
        return current != null;
    }

    /**
     * Starts loading the loadable; the callback hears the outcome on the main thread.
     */
    public void a(final c loadable, final a_2 callback) {
        current = loadable;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                try {
                    loadable.d();
                } catch (IOException e) {
                    error = e;
                } catch (InterruptedException e) {
                    loadable.b();
                } catch (RuntimeException e) {
                    error = new IOException(e);
                }
                final IOException loadError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        current = null;
                        if (loadable.c()) {
                            callback.b(loadable);
                        } else if (loadError != null) {
                            callback.a(loadable, loadError);
                        } else {
                            callback.a(loadable);
                        }
                    }
                });
            }
        });
    }

    /**
     * Cancels a running load and stops the loader's thread.
     */
    public void c() {
        c loadable = current;
        if (loadable != null) {
            loadable.b();
        }
        executor.shutdownNow();
    }
}
