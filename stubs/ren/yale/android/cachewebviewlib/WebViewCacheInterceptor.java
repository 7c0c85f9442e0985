/*
 * Stand-in for the WebView resource cache library (ren.yale.android.cachewebviewlib), a small
 * working replacement written from MainActivity's calls: local assets first, then static files
 * through OkHttp and its Cache. See README.md.
 */
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Builder fields not set stay null, zero or false here, so an unset cache path or size reaches
 * OkHttp's Cache as it is, and zero timeouts mean no timeout in OkHttp; the library's Builder
 * starts from a default cache folder, cache size and timeouts.
 */
public class WebViewCacheInterceptor {

    /** The extensions of the static files that go through the cache. */
    private static final Set<String> STATIC_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "js", "css", "png", "jpg", "jpeg", "gif", "webp", "svg", "ico", "mp3", "ogg", "wav", "m4a",
            "ttf", "otf", "woff", "woff2", "json"));

    private final AssetManager assets;

    private final String assetsDir;

    private final boolean assetsSuffixMod;

    private final OkHttpClient client;

    /** Paths of the assets under assetsDir, relative to it. */
    private final List<String> assetPaths = new ArrayList<String>();

    WebViewCacheInterceptor(Builder builder) {
        assets = builder.context.getAssets();
        assetsDir = builder.assetsDir;
        assetsSuffixMod = builder.assetsSuffixMod;
        client = new OkHttpClient.Builder()
                .cache(new Cache(builder.cachePath, builder.cacheSize))
                .connectTimeout(builder.connectTimeoutSecond, TimeUnit.SECONDS)
                .readTimeout(builder.readTimeoutSecond, TimeUnit.SECONDS)
                .build();
    }

    void initAssetsData() {
        assetPaths.clear();
        if (assetsDir != null) {
            listAssets("");
        }
    }

    private void listAssets(String path) {
        try {
            String[] names = assets.list(path.isEmpty() ? assetsDir : assetsDir + "/" + path);
            if (names == null || names.length == 0) {
                if (!path.isEmpty()) {
                    assetPaths.add(path);
                }
                return;
            }
            for (String name : names) {
                listAssets(path.isEmpty() ? name : path + "/" + name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The answer for a request: a matching asset, a static file through the cache, or null when
     * the WebView is to load it itself.
     */
    WebResourceResponse interceptRequest(String method, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path = uri.getPath();
        if (!"GET".equalsIgnoreCase(method) || path == null
                || !("http".equals(scheme) || "https".equals(scheme))) {
            return null;
        }
        for (String asset : assetPaths) {
            if (assetsSuffixMod ? path.endsWith("/" + asset) : path.equals("/" + asset)) {
                try {
                    return new WebResourceResponse(mimeType(asset), null, assets.open(assetsDir + "/" + asset));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!STATIC_EXTENSIONS.contains(MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase())) {
            return null;
        }
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                return null;
            }
            return new WebResourceResponse(mimeType(path), null, response.body().byteStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String mimeType(String path) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
    }

    public static class Builder {

        private final Context context;
        private File cachePath;
        private long cacheSize;
        private long connectTimeoutSecond;
        private long readTimeoutSecond;
        private String assetsDir;
        private boolean assetsSuffixMod;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setCachePath(File cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder setConnectTimeoutSecond(long connectTimeoutSecond) {
            this.connectTimeoutSecond = connectTimeoutSecond;
            return this;
        }

        public Builder setReadTimeoutSecond(long readTimeoutSecond) {
            this.readTimeoutSecond = readTimeoutSecond;
            return this;
        }

        public Builder setAssetsDir(String assetsDir) {
            this.assetsDir = assetsDir;
            return this;
        }

        public Builder isAssetsSuffixMod(boolean assetsSuffixMod) {
            this.assetsSuffixMod = assetsSuffixMod;
            return this;
        }
    }
}
