/*
 * Dialog that shows the splash layout and closes itself one second after dismissSplash is called.
 * MainActivity shows it on create and calls dismissSplash whenever a page starts loading.
 */
package meng52;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.gm99.kd.R;

public class Splash extends Dialog {

    private Context mContext;

    public Splash(Context context) {
        super(context, R.style.Splash);
        this.mContext=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    //让闪屏页停留1秒后关闭
    Handler mSplashHandler = new Handler();
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            Splash.this.dismiss();
        }
    };

    public void dismissSplash(){
        // Each call posts another delayed dismissal; earlier posts are not cancelled.
        mSplashHandler.postDelayed(runnable, 1000);//延迟1秒执行(runnable)
    }
}
