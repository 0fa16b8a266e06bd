package com.google.android.a.h;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.a.g.o;
import com.google.android.a.g.r;
import com.google.android.a.g.s;

import java.io.IOException;

/**
 * 对清单进行远程加载或者更新
 */
public class j<T> implements o.a_2 {
    /**
     * 获取基础url
     */
    public interface c {
        public String a();
    }

    /**
     * Callback interface for the manifest fetcher.
     */
    public interface a_2 {
        public void a();
        public void b();
        public void a(IOException e);
    }

    /**
     * Wraps the loader's IOException so that c() can rethrow the stored failure as this one type.
     */
    public static final class b_2 extends IOException { //自定义异常
        public b_2(Throwable cause) {
            super(cause);
        }
    }

    private static final long MAX_RETRY_DELAY_MS = 5000;

    private Handler handler;
    private a_2 callback;

    private o loader; //底层加载器
    private r dataSourceFactory; //数据源工厂
    private s.a_2<T> parser;  //清单解析器

    volatile String url; //url

    /**
     * Counts d() calls not yet balanced by e(). Error state is reset only when the count goes from
     * 0 to 1.
     */
    private int enabledCount; //使能计数

    private volatile T manifest;  //清单对应的数据对象
    private volatile long manifestLoadStartTime;
    private volatile long manifestLoadEndTime;

    private s<T> loadable; //当前加载项

    private long loadStartTime;//加载开始时间
    private b_2 loadException;//加载出现异常
    private int errorCount;//加载错误次数
    private long errorTime;//加载错误时间

    public j(String url, r dataSourceFactory, s.a_2<T> parser, Handler handler, a_2 callback) {
        this.url = url;
        this.dataSourceFactory = dataSourceFactory;
        this.parser = parser;
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * 获取加载到的清单数据类型
     *
     * @return The manifest. Null if the manifest has not been loaded.
     */
    public T a() {
        return manifest;
    }

    /**
     * 加载开始时间
     *
     * @return Returns the elapsed realtime at which the last successful load was started.
     */
    public long b() {
        return manifestLoadStartTime;
    }

    /** Throws an error that's preventing the manifest from being refreshed. This method should not be
     * called if an {@link a_2} is attached and implements
     * {@link a_2#a(IOException)} to handle errors.
     *
     * @throws b_2 处理异常
     */
    public void c() throws b_2 {
        // A single failure is not thrown; only two or more failures in a row are. errorCount is
        // reset to 0 on each success.
        if (loadException != null && errorCount > 1) {
            throw loadException;
        }
    }

    /**
     * 使能加载
     */
    public void d() {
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
    public void e() {
        // The loader is released only when the last enable is balanced. A later f() then creates a
        // new one.
        if (--enabledCount == 0 && loader != null) {
            loader.c();
            loader = null;
        }
    }

    /**
     * 判断满足条件开始加载清单
     */
    public void f() {
        // After a failure, return early until the back-off since the last error has passed. For
        // example, with 3 errors the wait is 2000 ms.
        if (loadException != null){
            long elapsedRealtime = SystemClock.elapsedRealtime();
            if (elapsedRealtime < errorTime + getRetryDelayMs(errorCount)) {
                return;
            }
        }

        if (loader == null) {
            loader = new o("manifestLoader");
        }

        if (!loader.a()) {
            loadable = new s<T>(url, dataSourceFactory, parser);
            loadStartTime = SystemClock.elapsedRealtime();
            loader.a(loadable, this);
            notifyLoadStarted();
        }
    }

    /**
     * 加载完成回调
     * @param loadable
     */
    @Override
    public void a(o.c loadable) {
        // Results for any loadable other than the current one are ignored, so a replaced request
        // cannot overwrite newer state.
        if (this.loadable == loadable) {
            manifest = this.loadable.a();
            manifestLoadStartTime = loadStartTime;
            manifestLoadEndTime = SystemClock.elapsedRealtime();
            errorCount = 0;
            loadException = null;
            // A manifest that supplies a base url moves later refreshes to that url. An empty
            // value keeps the current url.
            if (manifest instanceof c){
                String baseUrl = ((c) manifest).a();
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
    public void a(o.c loadable, IOException e) {
        if (this.loadable == loadable) {
            errorCount++;
            errorTime = SystemClock.elapsedRealtime();
            loadException = new b_2(e);
            notifyError(loadException);
        }
    }

    @Override
    public void b(o.c loadable) {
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
                    callback.a();
                }
            });
        }
    }

    private void notifyLoaded() {
        if (handler != null && callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.b();
                }
            });
        }
    }

    private void notifyError(final IOException e) {
        if (handler != null && callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.a(e);
                }
            });
        }
    }

}
