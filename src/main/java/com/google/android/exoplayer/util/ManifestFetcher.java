/*
 * Loads a manifest of type T from a url on a Loader and keeps the latest parsed result for
 * readers. requestRefresh starts a load when none is running and the back-off since the last
 * failure has passed. onLoadCompleted and onLoadError then update the stored manifest or the error
 * state, and they notify the listener through the handler. enable and disable count users and must
 * be balanced: the first enable clears past errors and the last disable releases the loader. A
 * redirecting manifest can change the url used by the next refresh.
 */
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.exoplayer.upstream.Loader;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;

/**
 * 对清单进行远程加载或者更新
 */
public class ManifestFetcher<T> implements Loader.Callback {
    /**
     * 获取基础url
     */
    public interface RedirectingManifest {
        /**
         * TextUtils.isEmpty also treats null as empty, so returning null keeps the current url
         * just as "" does.
         */
        public String getNextManifestUri();
    }

    /**
     * Callback interface for the manifest fetcher.
     */
    public interface EventListener {
        public void onManifestRefreshStarted();
        public void onManifestRefreshed();
        public void onManifestError(IOException e);
    }

    /**
     * Wraps the loader's IOException so that maybeThrowError() can rethrow the stored failure as
     * this one type.
     */
    public static final class ManifestIOException extends IOException { //自定义异常
        public ManifestIOException(Throwable cause) {
            super(cause);
        }
    }

    private static final long MAX_RETRY_DELAY_MS = 5000;

    private Handler handler;
    private EventListener callback;

    private Loader loader; //底层加载器
    private UriDataSource dataSource; //数据源
    private UriLoadable.Parser<T> parser;  //清单解析器

    /**
     * Read each time requestRefresh builds a new loadable, and replaced in onLoadCompleted when a
     * redirecting manifest supplies a new url.
     */
    volatile String url; //url

    /**
     * Counts enable() calls not yet balanced by disable(). Error state is reset only when the count
     * goes from 0 to 1.
     */
    private int enabledCount; //使能计数

    /**
     * Null until the first successful load. Each success replaces it, and an error leaves the last
     * good manifest in place.
     */
    private volatile T manifest;  //清单对应的数据对象
    private volatile long manifestLoadStartTime;
    private volatile long manifestLoadEndTime;

    /**
     * Callbacks compare against this reference to tell the current load from one that has been
     * replaced.
     */
    private UriLoadable<T> loadable; //当前加载项

    /**
     * Copied into manifestLoadStartTime only on success, so a failed load never changes the
     * reported timestamp.
     */
    private long loadStartTime;//加载开始时间
    private ManifestIOException loadException;//加载出现异常
    /**
     * Counts consecutive failures. It sets both the retry delay in requestRefresh and the
     * threshold at which maybeThrowError throws.
     */
    private int errorCount;//加载错误次数
    /**
     * Marks the start of the back-off window that requestRefresh checks.
     */
    private long errorTime;//加载错误时间

    /**
     * No loader is created here; the first requestRefresh creates it.
     */
    public ManifestFetcher(String url, UriDataSource dataSource, UriLoadable.Parser<T> parser,
            Handler handler, EventListener callback) {
        this.url = url;
        this.dataSource = dataSource;
        this.parser = parser;
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * 获取加载到的清单数据类型
     *
     * @return The manifest. Null if the manifest has not been loaded.
     */
    public T getManifest() {
        return manifest;
    }

    /**
     * 加载开始时间
     *
     * @return Returns the elapsed realtime at which the last successful load was started.
     */
    public long getManifestLoadStartTimestamp() {
        return manifestLoadStartTime;
    }

    /** Throws an error that's preventing the manifest from being refreshed. This method should not be
     * called if an {@link EventListener} is attached and implements
     * {@link EventListener#onManifestError(IOException)} to handle errors.
     *
     * @throws ManifestIOException 处理异常
     */
    public void maybeThrowError() throws ManifestIOException {
        // A single failure is not thrown; only two or more failures in a row are. errorCount is
        // reset to 0 on each success.
        if (loadException != null && errorCount > 1) {
            throw loadException;
        }
    }

    /**
     * 使能加载
     */
    public void enable() {
        // Only the first enable clears the error history, so nested enables keep the current
        // back-off.
        if (enabledCount++ == 0) {
            errorCount = 0;
            loadException = null;
        }
    }

    /**
     * 取消加载
     */
    public void disable() {
        // The loader is released only when the last enable is balanced. A later requestRefresh()
        // then creates a new one.
        if (--enabledCount == 0 && loader != null) {
            loader.release();
            loader = null;
        }
    }

    /**
     * 判断满足条件开始加载清单
     */
    public void requestRefresh() {
        // After a failure, return early until the back-off since the last error has passed. For
        // example, with 3 errors the wait is 2000 ms.
        if (loadException != null){
            long elapsedRealtime = SystemClock.elapsedRealtime();
            if (elapsedRealtime < errorTime + getRetryDelayMs(errorCount)) {
                return;
            }
        }

        if (loader == null) {
            loader = new Loader("manifestLoader");
        }

        // If a load is already running, the call does nothing instead of queuing a second request.
        if (!loader.isLoading()) {
            // A new loadable for each load means callbacks from any earlier one fail the identity
            // check in onLoadCompleted and onLoadError.
            loadable = new UriLoadable<T>(url, dataSource, parser);
            loadStartTime = SystemClock.elapsedRealtime();
            loader.startLoading(loadable, this);
            notifyLoadStarted();
        }
    }

    /**
     * 加载完成回调
     * @param loadable
     */
    @Override
    public void onLoadCompleted(Loader.Loadable loadable) {
        // Results for any loadable other than the current one are ignored, so a replaced request
        // cannot overwrite newer state.
        if (this.loadable == loadable) {
            manifest = this.loadable.getResult();
            manifestLoadStartTime = loadStartTime;
            manifestLoadEndTime = SystemClock.elapsedRealtime();
            errorCount = 0;
            loadException = null;
            // A manifest that supplies a base url moves later refreshes to that url. An empty
            // value keeps the current url.
            if (manifest instanceof RedirectingManifest){
                String baseUrl = ((RedirectingManifest) manifest).getNextManifestUri();
                if(!TextUtils.isEmpty(baseUrl)){
                    url = baseUrl;
                }
            }
            notifyLoaded();
        }
    }

    /**
     * 加载出现异常回复处理
     *
     * @param loadable
     * @param e
     */
    @Override
    public void onLoadError(Loader.Loadable loadable, IOException e) {
        // Errors from a loadable that is no longer current are ignored, in the same way as stale
        // results.
        if (this.loadable == loadable) {
            errorCount++;
            errorTime = SystemClock.elapsedRealtime();
            loadException = new ManifestIOException(e);
            notifyError(loadException);
        }
    }

    @Override
    public void onLoadCanceled(Loader.Loadable loadable) {
        // Do nothing.
    }

    // Internal methods.

    private long getRetryDelayMs(long errorCount) {
        // Linear back-off: 1 error gives 0 ms, 2 errors give 1000 ms, and 6 or more errors are
        // capped at 5000 ms.
        return Math.min((errorCount - 1) * 1000, MAX_RETRY_DELAY_MS);
    }

    /**
     * Listener calls are posted through handler. If either handler or callback is unset, the
     * notification is dropped.
     */
    private void notifyLoadStarted() {
        if (handler != null && callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onManifestRefreshStarted();
                }
            });
        }
    }

    private void notifyLoaded() {
        if (handler != null && callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onManifestRefreshed();
                }
            });
        }
    }

    /**
     * The exception is captured as final, so the posted runnable hands the listener the same
     * instance that is stored in loadException.
     */
    private void notifyError(final IOException e) {
        if (handler != null && callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onManifestError(e);
                }
            });
        }
    }

}
