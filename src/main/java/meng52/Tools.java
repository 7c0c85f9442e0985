/*
 * Bridges a script layer and the RiverSDKApi account, payment and analytics service: each public
 * static method takes a message string, usually JSON, and either calls the SDK or replies through
 * BindingJs.callJs under a fixed name. init must run first; it queues creation of the shared
 * riverSDKApi instance through MainHandler. Every later SDK call reads that static field, along
 * with mMainActivity, which must already hold the activity. Login, logout and account switches
 * that end in a reload call reLoad on mMainActivity when it is a MainActivity. In the JSON
 * methods, a malformed message is dropped after its stack trace is printed, so it causes no SDK
 * call and no dialog.
 */
package meng52;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanrato.riversdk.core.RiverSDKApi;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.ShowViewCallback;

import java.util.Map;

import org.json.JSONObject;

/**
 * All members are static, so the SDK handle, the activity reference and the milestone flags are
 * shared by every caller in the process.
 */
public class Tools {

    private static final String TAG = "Tools";
    //正式版SDK
    private static RiverSDKApi riverSDKApi;
    /**
     * Must be set to the running activity before login, pay, getPhoneID or any other method that
     * uses it; the SDK calls, system services and dialogs all take it as their context.
     */
    public static Activity mMainActivity = null;
    /**
     * Each of these four flags is set once its resource-update milestone is reported and is never
     * cleared in this class, so each milestone is reported at most once per process.
     */
    static Boolean isUpdateResoueceBegin = false;
    static Boolean isUpdateResouece30per = false;
    static Boolean isUpdateResouece60per = false;
    static Boolean isUpdateResoueceEnd = false;
    /**
     * Appended to the message echoed back by initSDK; it starts empty.
     */
    public static String chName = "";
    public static String chName_package = "";
    /**
     * Queues SDK creation and returns at once; riverSDKApi stays null until the queued runnable
     * has run, so SDK calls made before then have no instance to use.
     */
    public static void init() {
        initSDKData();
    }

    private static void initSDKData() {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The channel id is fixed here, so every init requests the SDK for the same
                // channel.
                String channelId = "global";
                riverSDKApi = RiverSDKApi.getInstance(channelId);
            }
        });
    }
//在传入的参数末尾加上渠道名后回传
    public static void initSDK(final String msg) {
        // With chName at its starting empty value, a message "ready" comes back as "ready"; once
        // chName is "x" it comes back as "readyx".
        BindingJs.callJs("initSDK", msg + Tools.chName);
    }

    /**
     * Only logs the message; no update check is made and no reply is sent.
     */
    public static void checkUpdate(String msg) {
        Log.i(TAG, "checkUpdate: " + msg);
    }

    //登录
    public static void login(String msg) {
        // The msg argument is unused; the SDK is asked to log in automatically with mMainActivity,
        // and the outcome arrives in the callback.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {

                riverSDKApi.sqSDKAutoLogin(mMainActivity, new SDKCallback() {
                    @Override
                    public void onResult(int Code, Map<String, String> map) {
                        // Code 1 is treated as success; any other code leads to a reload instead
                        // of a reply.
                        if (1 == Code) {
                            String userId = map.get("userId");
                            String sign = map.get("sign");
                            String timeStamp = map.get("timeStamp");
                            String fromPreRegister = map.get("fromPreRegister");
                            try {
                                // Values missing from the result map are null, and org.json drops
                                // a key put with a null value, so such a field is absent from the
                                // reply rather than sent as null.
                                final JSONObject jsonObject = new JSONObject();
                                // The pf value is a fixed literal sent with every successful
                                // login.
                                jsonObject.put("pf", "ad_37_tw");
                                jsonObject.put("uid", userId);
                                jsonObject.put("sign", sign);
                                jsonObject.put("timestamp", timeStamp);
                                jsonObject.put("fromPreRegister", fromPreRegister);
                                BindingJs.callJs("login", jsonObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {

                            // The reload is queued through MainHandler and skipped when
                            // mMainActivity is not a MainActivity.
                            MainHandler.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mMainActivity instanceof MainActivity)
                                        ((MainActivity) mMainActivity).reLoad();
                                }
                            });
                        }
                    }
                });
            }
        });

    }

    //退出
    public static void logout(String is_op) {

        // The is_op argument is unused; only a result code of 1 leads to a reload, and any other
        // logout result is ignored with no reply.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                riverSDKApi.sqSDKLogout(mMainActivity, new SDKCallback() {
                    //Code：登出结果，1为注销成功
                    @Override
                    public void onResult(int Code, Map<String, String> map) {
                        if (Code == 1) {
                            //登出成功
                            MainHandler.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mMainActivity instanceof MainActivity)
                                        ((MainActivity) mMainActivity).reLoad();
                                }
                            });
                        }
                    }

                });
            }
        });
    }

    //支付

    public static void pay(String msg) {
        // Every key read below must be present; getString throws on a missing key, and the catch
        // then drops the purchase before any SDK call.
        try {
                JSONObject jsonObject = new JSONObject(msg);

                final String roleId = jsonObject.getString("role_id");        //角色id
                final String roleName = jsonObject.getString("role_name");      //角色名称
                final String roleLevel = jsonObject.getString("role_level");    //角色等级
                final String serverId = jsonObject.getString("server_id");      //服务器id
                final String productID = jsonObject.getString("product_id");    //商品id
                final String orderId = jsonObject.getString("order_id");        //订单ID
                final String remark = jsonObject.getString("remark");         //备注
                // coinNum is not part of the purchase request; it is kept only for the tracking
                // event after a successful payment.
                final String coinNum = jsonObject.getString("coinNum");         //获得的货币数量
                final Bundle purchaseParams = new Bundle();
                // purchaseType is always 1 here.
                purchaseParams.putInt("purchaseType", 1);   //购买类型
                purchaseParams.putString("roleId", roleId);
                purchaseParams.putString("roleName", roleName);
                purchaseParams.putString("roleLevel", roleLevel);
                purchaseParams.putString("serverId", serverId);
                purchaseParams.putString("productId", productID);
                purchaseParams.putString("cpOrderId", orderId);
                purchaseParams.putString("remark", remark);

                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // The Bundle is fully built on the calling thread before this queued
                        // runnable starts the purchase; the result comes back to the callback
                        // below.
                        riverSDKApi.sqSDKInAppPurchase(mMainActivity, purchaseParams, new SDKCallback() {
//                Code：支付结果，1为支付成功
                            @Override
                            public void onResult(int code, Map<String, String> msg) {
                                if (1 == code) {
                                    // A coin count of exactly "0" skips the money event; any other
                                    // string, including "00", is reported as given.
                                    if (!coinNum.equals("0")) {
                                        //上报获得的货币数量
                                        riverSDKApi.sqSDKTrackGameEvent("custom_money_change", "goldgot_get", coinNum);
                                    }
                                    //上报充值的商品
                                    String productId = msg.get("productId");
                                    // The charge event uses the productId returned in the SDK
                                    // result map, while the pack checks below use the product_id
                                    // from the request.
                                    riverSDKApi.sqSDKTrackGameEvent("custom_active", "player_charge", productId);
                                    //特殊礼包
                                    if (productID.equals("kingdom.app.pack1")) {
                                        // A product matching one of these ids adds one benefit
                                        // event with value "1"; the cs id adds a second event
                                        // under custom_active, and any other id adds nothing.
                                        riverSDKApi.sqSDKTrackGameEvent("custom_money_change", "benefit_pack1", "1");
                                    } else if (productID.equals("kingdom.app.pack2")) {
                                        riverSDKApi.sqSDKTrackGameEvent("custom_money_change", "benefit_pack2", "1");
                                    } else if (productID.equals("kingdom.app.pack3")) {
                                        riverSDKApi.sqSDKTrackGameEvent("custom_money_change", "benefit_pack3", "1");
                                    } else if (productID.equals("kingdom.app.pack4")) {
                                        riverSDKApi.sqSDKTrackGameEvent("custom_money_change", "benefit_pack4", "1");
                                    } else if (productID.equals("kingdom.app.pack5")) {
                                        riverSDKApi.sqSDKTrackGameEvent("custom_money_change", "benefit_pack5", "1");
                                    } else if (productID.equals("kingdom.app.cs")) {
                                        riverSDKApi.sqSDKTrackGameEvent("custom_money_change", "benefit_cs", "1");
                                        riverSDKApi.sqSDKTrackGameEvent("custom_active", "benefit_cscard", "1");
                                    }
                                } else {
                                    String str = "message: " + msg.get("msg");
                                }
                            }
                        });
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports role events by the type field; types other than 1, 2, 3, 4 and 6, such as 5, are
     * parsed and then ignored.
     */
    public static void savePlayerInfo(String msg) {

        final String type;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            //1进入游戏，2玩家升级，3使用名片，4货币支出，6金币变化
            type = jsonObject.getString("type");

            // The four shared keys are read before the type is checked, so a message of any type
            // that lacks server_id, role_id, role_name or role_level is dropped by the catch.
            final String serverId = jsonObject.getString("server_id");  //服务器id

            final String roleId = jsonObject.getString("role_id");      //角色id
            final String roleName = jsonObject.getString("role_name");    //角色名称
            final String roleLevel = jsonObject.getString("role_level");  //角色等级
            if (type.equals("1")) { //进入游戏
                // Only the enter-game report is queued through MainHandler; the other types call
                // the SDK directly on the calling thread.
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        final Bundle extraData = new Bundle();
                        extraData.putString("serverCode", serverId);
                        extraData.putString("roleId", roleId);
                        extraData.putString("roleName", roleName);
                        extraData.putString("roleLevel", roleLevel);

                        riverSDKApi.sqSDKReportServerCode(mMainActivity, extraData);
                    }
                });
            } else if (type.equals("2")) {  //玩家升级
                // The level is sent as the event value; reaching exactly level "3" also reports a
                // story event.
                riverSDKApi.sqSDKTrackGameEvent("custom_active", "player_levelup", roleLevel);
                if (roleLevel.equals("3")) {
                    riverSDKApi.sqSDKTrackGameEvent("custom_loss", "story_launch_end", "1");
                }
            } else if (type.equals("3")) {  //使用名片
                riverSDKApi.sqSDKTrackGameEvent("custom_active", "use_namecard", "1");
            } else if (type.equals("4")) {  //货币支出
                final String newCoin = jsonObject.getString("newCoin");
                final String oldCoin = jsonObject.getString("oldCoin");
                // Both values must parse as long integers. Example: oldCoin 500 and newCoin 320
                // report goldgot_cost with value "180"; when newCoin is equal or higher nothing is
                // reported.
                Long newCoinLong = Long.parseLong(newCoin);
                Long oldCoinLong = Long.parseLong(oldCoin);
                if (oldCoinLong > newCoinLong) {
                    Long reduceResult = oldCoinLong - newCoinLong;
                    String reduceResultStr = String.valueOf(reduceResult);
                    riverSDKApi.sqSDKTrackGameEvent("custom_money_change", "goldgot_cost", reduceResultStr);
                }
            } else if (type.equals("6")) {  //金币变化
                final String newGold = jsonObject.getString("newGold");
                final String oldGold = jsonObject.getString("oldGold");
                Long newGoldLong = Long.parseLong(newGold);
                Long oldGoldLong = Long.parseLong(oldGold);

                // Unlike type 4, both directions report: old 100 and new 150 send coin_get "50",
                // old 150 and new 100 send coin_cost "50", and equal values fall to the else
                // branch and send coin_get "0".
                if (oldGoldLong > newGoldLong) {
                    Long reduceResult = oldGoldLong - newGoldLong;
                    String reduceResultStr = String.valueOf(reduceResult);
                    riverSDKApi.sqSDKTrackGameEvent("custom_money_change", "coin_cost", reduceResultStr);
                } else {
                    Long increaseResult = newGoldLong - oldGoldLong;
                    String increaseResultStr = String.valueOf(increaseResult);
                    riverSDKApi.sqSDKTrackGameEvent("custom_money_change", "coin_get", increaseResultStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Maps an action type, and for some types an index or a channel, to fixed tracking events;
     * unknown types or sub-values are parsed and ignored. Every call goes straight to the SDK on
     * the calling thread.
     */
    public static void saveActionInfo(String msg) {
        final String type;
        try {
        JSONObject jsonObject = new JSONObject(msg);
        //按行为类型上报对应的事件
        type = jsonObject.getString("type");
        if (type.equals("1")) {  //更新资源完成百分比
            // progress must be a numeric string; 1 means the update is complete.
            final Double progress = Double.parseDouble(jsonObject.getString("progress"));  //1表示更新完成

            // Each band reports once, guarded by the static flags. Example: 0.1 reports begin,
            // then 0.45 reports 30per, a later 0.5 reports nothing because its flag is set, and 1
            // reports end; a first value of 0.7 means begin and 30per are reported only if lower
            // values arrive later.
            if (isUpdateResoueceBegin == false && progress < 0.3) {
                isUpdateResoueceBegin = true;
                riverSDKApi.sqSDKTrackGameEvent("custom_loss", "resource_update_begin", "1");
            } else if (isUpdateResouece30per == false && (progress >= 0.3 && progress < 0.6)) {
                isUpdateResouece30per = true;
                riverSDKApi.sqSDKTrackGameEvent("custom_loss", "resource_update_30per", "1");
            } else if (isUpdateResouece60per == false && (progress >= 0.6 && progress < 1)) {
                isUpdateResouece60per = true;
                riverSDKApi.sqSDKTrackGameEvent("custom_loss", "resource_update_60per", "1");
            } else if (isUpdateResoueceEnd == false && progress == 1) {
                isUpdateResoueceEnd = true;
                riverSDKApi.sqSDKTrackGameEvent("custom_loss", "resource_update_end", "1");
            }
        } else if (type.equals("2")) {  //点击360和1500
            // Only index "1" and "2" are reported; other index values send nothing.
            final String index = jsonObject.getString("index");
            if (index.equals("1")) {//抽卡1次
                riverSDKApi.sqSDKTrackGameEvent("custom_money_change", "kingdom_gacha360", "1");
            } else if (index.equals("2")) {//抽卡连抽
                riverSDKApi.sqSDKTrackGameEvent("custom_money_change", "kingdom_gacha1500", "1");
            }
        } else if (type.equals("3")) {      //发送消息
            // Channel values other than "0", "1" and "2" send nothing.
            final String channel = jsonObject.getString("channel");
            //聊天频道 0 世界频道 1阵营频道 2私聊频道
            if (channel.equals("0")) {//世界 send_msg_world
                riverSDKApi.sqSDKTrackGameEvent("custom_social", "send_msg_world", "1");
            } else if (channel.equals("1")) { //阵营 send_msg_country
                riverSDKApi.sqSDKTrackGameEvent("custom_social", "send_msg_country", "1");
            } else if (channel.equals("2")) {//私聊 send_msg1
                riverSDKApi.sqSDKTrackGameEvent("custom_social", "send_msg1", "1");
            }
        } else if (type.equals("4")) {      //角色升级 3 4 6
            final String  index = jsonObject.getString("index");
            // The reported level name is one above the index: index 3 sends player_level4, 4 sends
            // player_level5 and 6 sends player_level7.
            if (index.equals("3")) {
                riverSDKApi.sqSDKTrackGameEvent("custom_active", "player_level4", "1");
            } else if (index.equals("4")) {
                riverSDKApi.sqSDKTrackGameEvent("custom_active", "player_level5", "1");
            } else if (index.equals("6")) {
                riverSDKApi.sqSDKTrackGameEvent("custom_active", "player_level7", "1");
            }
        } else if (type.equals("5")) {      //超值特惠购买
            riverSDKApi.sqSDKTrackGameEvent("custom_active", "benefit_superpack", "1");
        } else if (type.equals("6")) {      //等级礼包
            riverSDKApi.sqSDKTrackGameEvent("custom_active", "benefit_levelup_pack", "1");
        } else if (type.equals("100")) {         //充值检查
            riverSDKApi.sqSDKTrackGameEvent("custom_recharge_check", "check_recharge", "1");
        } else if (type.equals("101")) {         //首充检查
            riverSDKApi.sqSDKTrackGameEvent("custom_recharge_check", "check_firstcharge", "1");
        } else if (type.equals("102")) {          //超值特惠检查
            riverSDKApi.sqSDKTrackGameEvent("custom_recharge_check", "check_surprise_pack", "1");
        } else if (type.equals("103")) {  //打开聊天框
            riverSDKApi.sqSDKTrackGameEvent("custom_social", "open_chat", "1");
        } else if (type.equals("110")) {  //进入斗技场
            riverSDKApi.sqSDKTrackGameEvent("custom_active", "battlearena_enter", "1");
        } else if (type.equals("200")) {      //刷新神谕殿堂
            // Types 200 and 201 each send the same event name under two categories, so one action
            // yields two events.
            riverSDKApi.sqSDKTrackGameEvent("custom_money_change", "gold_refresh_govern", "1");
            riverSDKApi.sqSDKTrackGameEvent("custom_active", "gold_refresh_govern", "1");
        } else if (type.equals("201")) {      //升级神谕殿堂
            riverSDKApi.sqSDKTrackGameEvent("custom_money_change", "gold_levelup_govern", "1");
            riverSDKApi.sqSDKTrackGameEvent("custom_active", "gold_levelup_govern", "1");
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //打开用户中心
    public static void openUserCenter(String msg) {
        // The msg argument is unused. Each call presents the user center and also registers a
        // switch-account callback, which reloads after a switch that returns code 1.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                riverSDKApi.sqSDKPresentUserCenterView(mMainActivity, new ShowViewCallback() {

                    @Override
                    public void onViewShow() {
                        // The show and dismiss callbacks only log; nothing is sent back.
                        Log.i(TAG, "userCenter: onViewShow");
                    }

                    @Override
                    public void onViewDismiss() {
                        Log.i(TAG, "userCenter: onViewDismiss");
                    }
                });
                riverSDKApi.sqSDKSetSwitchAccountCallback(new SDKCallback() {
                    @Override
                    public void onResult(int Code, Map<String, String> map) {
                        if (Code == 1) {
                            //切换账号成功，重新加载
                            MainHandler.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mMainActivity instanceof MainActivity)
                                        ((MainActivity) mMainActivity).reLoad();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    //文件检查返回  //1渠道包 0官方包
   public static void checkPackage(String msg) {
        // Replies with 1 for every msg, without checking any file.
        BindingJs.callJs("checkPackage", 1);
    }

    //弹出框
    public static void alert(String msg) {
        // Only logs the message under a fixed tag; nothing is displayed.
        Log.i("----测试映射---", "onPayResult: " + msg);

    }

    //获取设备号
    public static void getPhoneID(String msg) {
        // The device-id path and both fallbacks overwrite this default before the reply, though a
        // lookup may itself yield null.
        String phoneID = "";

        try {

            // A SecurityException falls back to the Android id too. The device id is read twice,
            // once to test for null and once to use it.
            TelephonyManager TelephonyMgr = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (TelephonyMgr.getDeviceId() != null) {
                phoneID = TelephonyMgr.getDeviceId();
            } else {
                phoneID = Settings.Secure.getString(mMainActivity.getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        } catch (SecurityException e) {
            phoneID = Settings.Secure.getString(mMainActivity.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        // The reply is sent under getPhoneID with whichever id was found; an exception other than
        // SecurityException escapes before it is sent.
        BindingJs.callJs("getPhoneID",phoneID);
    }

    //获取应用包名
    public static String getAppName() {
        // Returns the package name directly rather than through callJs, and requires mMainActivity
        // to be set.
        return mMainActivity.getPackageName();
    }

    //支付宝支付
    public static void pay_alipay(String msg) {
        // Only logs; no payment is started and no reply is sent.
        Log.i(TAG, "pay_alipay:" + msg);
    }

    //强更时检测
    public static void force_update_check(String msg) {
        //获取packagemanager的实例
        PackageManager packageManager = mMainActivity.getPackageManager();
        try {
            //读取当前应用的包信息，回传版本号
            PackageInfo packInfo = packageManager.getPackageInfo(mMainActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
            // The version code is sent as a decimal string, so version 42 arrives as "42".
            BindingJs.callJs("force_update_check", "" + packInfo.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            // NoSuchMethodError is an Error, not an Exception, so it needs its own catch; either
            // failure sends no reply.
            e.printStackTrace();
        }
    }

    //获取下载链接
    public static void force_update_link(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);

            // All four keys are required. If any is missing, the catch below logs the error, and no
            // dialog is shown.
            final String url = jsonObject.getString("url");                 //链接
            final String title = jsonObject.getString("title");             //标题
            final String notice_msg = jsonObject.getString("msg");          //内容
            final String btn_ok = jsonObject.getString("btn_ok");           //按钮文字
            // The dialog is built and shown only after all four keys are read, and
            // setCanceledOnTouchOutside(false) keeps a tap outside from closing it, so the
            // positive button is the only path in this code that opens the URL.
            AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
            //设置对话框的标题
            builder.setTitle(title)
                    //设置对话框的显示内容
                    .setMessage(notice_msg)
                    //设置确定按钮显示的文字（内容和事件）
                    .setPositiveButton(btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            //先移除dialog
                            dialog.dismiss();
                            // The dialog is dismissed before the URL is opened, and the click
                            // sends nothing back to the caller.
                            other_fun(url);
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //跳转下载
    public static void other_fun(String url) {
        try {
            // Builds a VIEW intent for the raw URL string, leaving the system to choose the app
            // that handles it.
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            // Any failure here, such as no app being able to handle the URL, is caught and
            // ignored, so the caller is told nothing.
            mMainActivity.startActivity(intent);
        } catch (Exception e) {

        }
    }

}
