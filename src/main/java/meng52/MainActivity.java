/*
 * Hosts a browser game full-screen in a WebView and connects it to the SDK. onCreate starts the
 * SDK, sets up the resource cache interceptor, shows the splash and calls initCfg, which builds a
 * locale-tagged remote URL and hands it to init. init replaces any earlier WebView with a fresh
 * one and loads the page. A JSON config arriving through urlHandler can instead select a local
 * asset page plus script lists, which onPageFinished injects. Native code talks to the page
 * through callJs and the BindingJs interface, and the main lifecycle callbacks are forwarded to
 * the SDK.
 */
package meng52;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrato.riversdk.core.RiverSDKApi;
import com.lanrato.riversdk.core.callback.SDKCallback;

import java.io.File;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class MainActivity extends Activity {

    /**
     * Static so the WebViewClient can reach the splash; it must be set before any page starts
     * loading, since onPageStarted dereferences it.
     */
    public static Splash mSplash = null;
    /**
     * Set in onCreate to the running instance so other code can reach the activity statically.
     */
    public static MainActivity self = null;

    /**
     * Current page view; init destroys and replaces it on each load, and onDestroy nulls it.
     */
    private WebView mWeb;
    private RiverSDKApi riverSDKApi;
    /*
	 * 异步通讯载体
	 */
    Handler urlHandler =new Handler() {

        // Runs on the thread that created the handler, the main thread here. msg.obj must be a
        // String: the literal "error" shows a retry dialog, and anything else is parsed as the
        // JSON config.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String data = (String) msg.obj;
            if (data.equals("error")) {
                showNormalDialog("网络异常，请检查网络重试");
            } else {
                getURLjson(data);
            }
        }
    };
    /**
     * Script URLs from the config's localHtml.js, injected first after each page finishes loading.
     */
    private JSONArray baseJs = null;
    /**
     * Extra script URLs for this package's local entry; stays null until getURLjson finds one,
     * which keeps onPageFinished from injecting anything.
     */
    private JSONArray addJs = null;

    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Hands the download URL to whatever app handles browsable VIEW intents instead of
            // downloading inside the WebView.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(content_url);
            Tools.mMainActivity.startActivity(intent);
        }
    };


    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Every page start schedules the splash to close one second later, so the first load
            // hides it.
            mSplash.dismissSplash();
        }

        //拦截 WebView中的资源
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Nullable
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Both overloads let the cache interceptor answer the request, and a null result lets
            // the WebView fetch it normally; this form serves API 21 and up, the string form below
            // older versions.
            return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
        }

        //拦截 WebView中的资源
        @Override
        @Nullable
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
        }

        /**
         * 非 http 链接交给系统处理
         * */
        @Nullable
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Any URL starting with "http" also covers https and stays in the WebView; returning
            // false lets it load normally.
            if (url.startsWith("http") || url.startsWith("https")) {
                return false;
            }

            // Other schemes go to an external app; if none can handle it, the exception is printed
            // and the URL is still consumed by returning true.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Tools.mMainActivity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Both lists are set only after getURLjson selected a local page, so remote pages get
            // no injected scripts.
            if (baseJs != null && addJs != null) {
                mWeb.loadUrl("javascript:" + gameJS());
            }
        }

    };


    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }
    };

//---------------------------------------------------------------

    /*
     * Activity 入口处
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before init calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题栏
        ScreenUtils.hideNavigationBar(MainActivity.this); //虚拟隐藏底部虚拟导航键
        //设置全屏  这个应该写到前面
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //初始化api 方案
        riverSDKApi = RiverSDKApi.getInstance("gm99");
        //初始化sdk
        riverSDKApi.sqSDKInit(MainActivity.this, new SDKCallback() {
            @Override
            public void onResult(int retCode, Map<String, String> retMsg) {
                String packageNameStr = retMsg.get("packageName");
                String gidStr = retMsg.get("gid");
                String pidStr = retMsg.get("pid");
                String ptCodeStr = retMsg.get("ptCode");
                String deviceStr = retMsg.get("device");
                Log.d("TAG", "----------sqSDKInit-------------" + packageNameStr + "  :" + gidStr + "  :" + pidStr + " :" + ptCodeStr + " :" + deviceStr);
            }
        });
        //调用生命周期
        riverSDKApi.onCreate(this);

        // Tools.mMainActivity must be set before Tools.init and before any download or non-http
        // link, since both listeners start activities through it.
        Tools.mMainActivity = this;
        Tools.init();

        self = this;

        // The cache interceptor is set up before the first WebView exists, so its first requests
        // already pass through it.
        initCache();
        // 先拿到splash 实例,等待 html页面加载完毕后销毁
        mSplash = new Splash(this);
        // Shown before initCfg so onPageStarted has a splash to dismiss.
        mSplash.show();

        initCfg();
    }

    /**
     * 按当前语言和地区拼出游戏页面地址并加载
     */
    private void initCfg() {
        // 游戏json 请求接口信息
        String lan = "";
        String plocal = "";
        // From Android N the first entry of the preferred-locale list is used, and older versions
        // fall back to the default Locale; a Traditional Chinese Taiwan setting gives language zh
        // and country TW either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lan = LocaleList.getDefault().get(0).getLanguage();
            plocal = LocaleList.getDefault().get(0).getCountry();
        } else {
            lan = Locale.getDefault().getLanguage();
            plocal = Locale.getDefault().getCountry();
        }
        // The current time in v makes each launch's URL distinct, so cached entries keyed by the
        // old URL don't match. lanstr and plocal carry the locale, e.g. lanstr=zh&plocal=TW.
        String url = "https://cdn.game-portal.example/static/tw/twzqwz.html?v=" + System.currentTimeMillis() + "&lanstr=" +  lan + "&plocal=" + plocal+ "&andd=1";
        init(url, false); // 非本地资源,直接加载页面

        // Reports a launch event to the SDK each time this runs, including retries from the error
        // dialog.
        riverSDKApi.sqSDKTrackGameEvent("custom_loss", "launchgame_new_firsttime", "1");
    }

    /**
     * okhttp 处理 get 请求,最简易的方式
     */
    public void sendRequestWithOkhttp(final String url, final okhttp3.Callback callback) {
        // Builds a new client per call; the request runs on OkHttp's background thread, and the
        // callback is invoked there, not on the main thread.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(callback); // 异步
    }

    private void getURLjson(String url_json) {
        JSONObject json_j = null;
        try {
            json_j = new JSONObject(url_json);
            String current_package_name = getPackageName();
            // The lookup key is the package name followed by Tools.chName_package. If the key is
            // missing, getString throws; the exception is caught below and nothing loads.
            String str = current_package_name + Tools.chName_package;
            String url = json_j.getString(str); // 包名 对应 a渠道
            boolean isLocal = false; // 是否是加载本地资源
            // 新增 开关
            if (json_j.has("localHtml")) {
                // When a localHtml block exists, its js list always becomes baseJs. The page turns
                // local only if the block also has an entry under the same key, and that entry's
                // cfg replaces the remote URL.
                JSONObject localHtmlObj = json_j.getJSONObject("localHtml");
                baseJs = localHtmlObj.getJSONArray("js");
                JSONObject json_js = localHtmlObj.optJSONObject(str);
                if (json_js != null) {
                    isLocal = true;
                    addJs = json_js.getJSONArray("js");
                    url = json_js.getString("cfg");
                    // A local page is loaded here, and isLocal then skips the remote load below.
                    init(url, isLocal);
                }
            }
            // An empty remote URL loads nothing and leaves the current page in place.
            if (!isLocal && !url.isEmpty()) {
                init(url, isLocal);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String gameJS() {
        String js = "";
        try {
            // Each URL becomes three statements that create, point and append a script tag. For
            // baseJs ["a.js"] the output is var game_js0 =
            // document.createElement("script");game_js0.src="a.js";document.body.appendChild(game_js0);.
            for (int i = 0; i < baseJs.length(); i++) {
                js += "var " + "game_js" + i + " = document.createElement(\"script\");";
                js += "game_js" + i + ".src=\"" + baseJs.getString(i) + "\";";
                js += "document.body.appendChild(" + "game_js" + i + ");";
            }

            //将js组合起来
            for (int j = 0; j < addJs.length(); j++) {
                // The counter restarts at zero, so these redeclare game_js0 and up; JavaScript
                // allows redeclaring var, and each earlier tag is already appended before its name
                // is reused.
                js += "var " + "game_js" + j + " = document.createElement(\"script\");";
                js += "game_js" + j + ".src=\"" + addJs.getString(j) + "\";";
                js += "document.body.appendChild(" + "game_js" + j + ");";
            }
        } catch (Exception e) {
            // Any failure, including a null list, yields an empty script rather than a partial
            // one.
            js = "";
        }
        return js;
    }

    private void initCache() {
        // Responses are cached in game_cache under the app files dir, capped at 1024 * 1024 * 1024
        // bytes (1 GiB), with 30 s connect and 20 s read timeouts.
        WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
        builder.setCachePath(new File(this.getApplicationContext().getFilesDir(), "game_cache"))
                .setCacheSize(1024 * 1024 * 1024L)
                .setConnectTimeoutSecond(30)
                .setReadTimeoutSecond(20);

        // 初始化 assets 资源处理
        builder.setAssetsDir("game_local_assets");
        builder.isAssetsSuffixMod(true);  // 后缀替换模式

        // The builder is handed to the shared interceptor instance, then its asset data is loaded;
        // both WebViewClient overloads read this same instance.
        WebViewCacheInterceptorInst.getInstance().init(builder);
        WebViewCacheInterceptorInst.getInstance().initAssetsData();
    }

    private void init(String url, Boolean isLocal) {

        // Destroying the old view before creating the next keeps only one WebView alive when
        // initCfg or getURLjson loads again.
        if (mWeb != null) {
            mWeb.destroy();
        }
        mWeb = new WebView(this);
        mWeb.setWebViewClient(mWebViewClient);
        // 添加 webview 绑定 js,html 中的js 可以调用 java 层中的方法
        // BindingJs 类中的方法需打标签 @JavascriptInterface
        mWeb.addJavascriptInterface(new BindingJs(this), "BindingJs");
        // 对 webview 功能的一些设置
        WebSettings ws = mWeb.getSettings();
        ws.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, an https page may not load http subresources.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // 启用内容访问
        ws.setAllowContentAccess(true);

        // 禁止文件URL中的脚本访问其他文件
        ws.setAllowFileAccessFromFileURLs(false);

        // 禁止文件URL中的脚本访问任何来源
        ws.setAllowUniversalAccessFromFileURLs(false);

        // 启用或禁用文件访问。请注意，启用或禁用此设置不会影响资产和资源的访问。
        ws.setAllowFileAccess(true);

        //启用dom storage API
        ws.setDomStorageEnabled(true);

        //启用database storage API
        ws.setDatabaseEnabled(true);

        ws.setAppCacheEnabled(true);

        ws.setUseWideViewPort(true);
        ws.setSupportZoom(true); // Webview是否需要支持缩放

        ws.setLoadWithOverviewMode(true);

        ws.setCacheMode(WebSettings.LOAD_DEFAULT); // 设置缓存模式

        ws.setMediaPlaybackRequiresUserGesture(false); //可播放video sound

        // The new view replaces whatever content view was set before.
        setContentView(mWeb);
        // 本地 game.html 加参数或者完整页面路径
        if (isLocal) {
            // For a local page, url is appended to the asset path, so a cfg of ?lv=1 loads
            // game.html?lv=1 from the app assets.
            String gameUrl = "file:///android_asset/game.html" + url;
            mWeb.loadUrl(gameUrl);
        } else {
            mWeb.loadUrl(url);
        }

        // <a> href 标签下载功能
        mWeb.setDownloadListener(mDownloadListener);
    }

    public void reLoad() {
        // Does nothing until init has created a WebView.
        if (mWeb != null) {
            mWeb.reload();
        }
    }

    /*
     *  JS函数调用
     */
    public void callJs(final String jsStr) {
        // WebView calls must happen on the UI thread, so callers on other threads can still use
        // this method.
        runOnUiThread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void run() {
                String tmp = "";
                try {
                    // java 给 html 传utf-8 编码字符串需要 能转出来 JSON.parse， 编辑需要 decodeURL
                    tmp = URLEncoder.encode(jsStr, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("===error===callJs1===", jsStr);
                }

                // The encoded payload goes in as a quoted string: {"k":1} becomes
                // fromAndroidCall("%7B%22k%22%3A1%7D"), and spaces become +. If encoding failed,
                // tmp is empty and the call still happens; the returned value is ignored.
                mWeb.evaluateJavascript("javascript:fromAndroidCall(" + '"' + tmp + '"' + ")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }

 //**************************************************************************************//

    /*
     * web处理弹框机制
     * 异常提示
     */
    private void showNormalDialog(String msg) {
		/*
		 * @setTitle 设置对话框标题
		 * @setMessage 设置对话框消息提示
		 * setXXX方法返回Dialog对象，因此可以链式设置属性
		 */
        final AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(this);
        normalDialog.setTitle("提示");
        normalDialog.setMessage(msg);
        // The only button dismisses the dialog and reruns initCfg, which builds a fresh WebView
        // and reports the launch event again.
        normalDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        initCfg(); //重新加载游戏页面
                    }
                });
        normalDialog.show();
    }

    /**
     * onActivityResult回调接口，其中requestCode和resultCode可根据需求添加，增强校验
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is passed to the SDK unfiltered after the framework handles it.
        riverSDKApi.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * 生命周期相关回调接口，无需修改
     */
    @Override
    protected void onStart() {
        super.onStart();

        riverSDKApi.onStart(this);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed and cleared before super.onDestroy, and the SDK is notified
        // last.
        if(mWeb != null) {
            mWeb.destroy();
            mWeb = null;
        }
        super.onDestroy();

        riverSDKApi.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        riverSDKApi.onNewIntent(this,intent);
    }

    @Override
    protected void onResume() {
        if(mWeb != null) {
            // Sends music_play through the static BindingJs.callJs only once a WebView exists;
            // onStop sends music_stop the same way.
            BindingJs.callJs("music_play", 1);
        }
        super.onResume();

        riverSDKApi.onResume(this);
    }

    @Override
    protected void onStop() {
        if(mWeb != null) {
            BindingJs.callJs("music_stop", 1);
        }
        super.onStop();

        riverSDKApi.onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        riverSDKApi.onRestart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        riverSDKApi.onPause(this);
    }

    /**
     * 返回键时调用sdk退出方法
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the back key alone does not finish the activity;
        // exiting is left to the SDK, whose callback only logs whether retCode was 1.
        riverSDKApi.sqSDKExitGame(this, new SDKCallback() {
            @Override
            public void onResult(int retCode, Map<String, String> retMsg) {
                if(retCode == 1){
                    //退出成功后回调
                    Log.i("TAG", "sqSDKExitGame Success");
                }else{
                    Log.i("TAG", "sqSDKExitGame did not Success");
                }

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // ScreenUtils receives each focus change, alongside the hideNavigationBar call in
        // onCreate.
        ScreenUtils.onWindowFocusChanged(MainActivity.this,hasFocus);
    }

}
