/*
 * Stand-in for the WebView resource cache library (ren.yale.android.cachewebviewlib): the process's
 * one interceptor, for the WebView's requests. See WebViewCacheInterceptor and README.md.
 */
package ren.yale.android.cachewebviewlib;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * Before init, interceptRequest here throws NullPointerException, where the library's instance
 * gives null.
 */
public class WebViewCacheInterceptorInst {

    private static WebViewCacheInterceptorInst instance;

    private WebViewCacheInterceptor interceptor;

    public static synchronized WebViewCacheInterceptorInst getInstance() {
        if (instance == null) {
            instance = new WebViewCacheInterceptorInst();
        }
        return instance;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        interceptor = new WebViewCacheInterceptor(builder);
    }

    public void initAssetsData() {
        interceptor.initAssetsData();
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        return interceptor.interceptRequest(request.getMethod(), request.getUrl().toString());
    }

    public WebResourceResponse interceptRequest(String url) {
        return interceptor.interceptRequest("GET", url);
    }
}
