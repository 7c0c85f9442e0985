/*
 * Takes the game's calls and answers each through an SDKCallback, with code 1 on every path of
 * init, login, logout and switch account, and 1 or 0 from the exit dialog. sqSDKInit builds the
 * BillingManager and the PurchaseFlow that shares it, and purchases and onDestroy use those
 * fields, so init has to run before either. Account and report calls go straight to SdkServer,
 * while the user center and exit prompt are AlertDialogs on the given activity. The lifecycle
 * methods keep RiverSDKApplicationProxy's current activity in step with the host.
 */
package com.lanrato.riversdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.ShowViewCallback;
import com.lanrato.riversdk.core.purchase.flow.PurchaseFlow;
import com.lanrato.riversdk.core.purchase.flow.PurchaseListener;
import com.lanrato.riversdk.functions.googleplay.billing.manager.BillingManager;
import com.lanrato.riversdk.server.SdkServer;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The SDK's front: init, accounts, purchases, reports, exit, and the host activity's lifecycle.
 */
public class RiverSDKApi {

    private static final String TAG = "RiverSDKApi";

    /**
     * Created once by getInstance and kept for the life of the process; getInstance is
     * synchronized so two threads can't each build one.
     */
    private static RiverSDKApi instance;

    /**
     * Fixed at construction and sent back in sqSDKInit's map under "ptCode".
     */
    private final String ptCode;

    /**
     * Null until sqSDKInit runs; onDestroy destroys it.
     */
    private BillingManager billingManager;

    private PurchaseFlow purchaseFlow;

    /**
     * Read only when the user center's switch button is pressed; while it is null the switch still
     * happens on the server but nobody is told.
     */
    private SDKCallback switchAccountCallback;

    private RiverSDKApi(String ptCode) {
        this.ptCode = ptCode;
    }

    /**
     * The process's one instance; the first channel asked for is its ptCode.
     */
    public static synchronized RiverSDKApi getInstance(String channel) {
        if (instance == null) {
            instance = new RiverSDKApi(channel);
        }
        return instance;
    }

    public void sqSDKInit(Activity activity, SDKCallback callback) {
        // Each init replaces both objects; the flow gets PurchaseListener.EMPTY_LISTENER and the
        // same manager that onDestroy later destroys.
        billingManager = new BillingManager();
        purchaseFlow = new PurchaseFlow(billingManager, PurchaseListener.EMPTY_LISTENER);
        Map<String, String> map = new HashMap<String, String>();
        map.put("packageName", activity.getPackageName());
        // gid and pid come from string resources of those names, "" when the app has none.
        map.put("gid", ResourceUtils.getString(activity, "gid"));
        map.put("pid", ResourceUtils.getString(activity, "pid"));
        map.put("ptCode", ptCode);
        map.put("device", getDevice(activity));
        // Always code 1, with packageName, gid, pid, ptCode and device.
        callback.onResult(1, map);
    }

    /**
     * The device's ANDROID_ID; login and switch account send it to SdkServer as the device key.
     */
    private static String getDevice(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void sqSDKAutoLogin(Activity activity, SDKCallback callback) {
        // Code 1 with whatever map SdkServer.login returns for this device.
        callback.onResult(1, SdkServer.login(getDevice(activity)));
    }

    public void sqSDKLogout(Activity activity, SDKCallback callback) {
        SdkServer.logout();
        callback.onResult(1, new HashMap<String, String>());
    }

    public void sqSDKSetSwitchAccountCallback(SDKCallback callback) {
        switchAccountCallback = callback;
    }

    /**
     * The user center: the user's id, a switch-account button and a close button.
     */
    public void sqSDKPresentUserCenterView(final Activity activity, final ShowViewCallback callback) {
        // The message is the r1_user_id text followed by the user id, "null" when SdkServer has
        // none; the close button has no listener and only dismisses.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(ResourceUtils.getString(activity, "r1_user_id") + StringUtils.objectToString(SdkServer.getUserId()))
                .setPositiveButton(ResourceUtils.getString(activity, "r1_switch_account"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Switches on the server with this device's id; the dialog closes after
                        // the click, as AlertDialog buttons do.
                        Map<String, String> account = SdkServer.switchAccount(getDevice(activity));
                        if (switchAccountCallback != null) {
                            switchAccountCallback.onResult(1, account);
                        }
                    }
                })
                .setNegativeButton(ResourceUtils.getString(activity, "r1_close"), null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                callback.onViewShow();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs after either button or a back-key dismiss, so the caller hears of every way
                // the dialog closes.
                callback.onViewDismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks the player to confirm: yes gives 1 and finishes the activity, no gives 0.
     */
    public void sqSDKExitGame(final Activity activity, final SDKCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(ResourceUtils.getString(activity, "r1_exit_game"))
                .setPositiveButton(ResourceUtils.getString(activity, "r1_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result is sent before finish(), while the activity is still alive.
                        callback.onResult(1, new HashMap<String, String>());
                        activity.finish();
                    }
                })
                .setNegativeButton(ResourceUtils.getString(activity, "r1_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No only reports 0 and the activity stays; leaving the dialog by the back
                        // key calls neither button's listener.
                        callback.onResult(0, new HashMap<String, String>());
                    }
                })
                .show();
    }

    public void sqSDKInAppPurchase(Activity activity, Bundle params, SDKCallback callback) {
        // Needs sqSDKInit first, since purchaseFlow is null until then.
        purchaseFlow.purchase(activity, params, callback);
    }

    public void sqSDKTrackGameEvent(String category, String name, String value) {
        // Parts are joined by spaces; a null part shows as "null".
        SdkServer.report("event " + category + " " + name + " " + value);
    }

    public void sqSDKReportServerCode(Activity activity, Bundle params) {
        // A TreeMap sorts the keys, so the same Bundle always reads the same: role "r" and server
        // "s1" give "server {role=r, server=s1}".
        Map<String, Object> report = new TreeMap<String, Object>();
        for (String key : params.keySet()) {
            report.put(key, params.get(key));
        }
        SdkServer.report("server " + report);
    }

    public void onCreate(Activity activity) {
        // Creation, start, restart, resume, new intent and activity result all mark this activity
        // as current.
        RiverSDKApplicationProxy.setCurrentActivity(activity);
    }

    public void onStart(Activity activity) {
        RiverSDKApplicationProxy.setCurrentActivity(activity);
    }

    public void onRestart(Activity activity) {
        RiverSDKApplicationProxy.setCurrentActivity(activity);
    }

    public void onResume(Activity activity) {
        RiverSDKApplicationProxy.setCurrentActivity(activity);
    }

    public void onPause(Activity activity) {
        // Pause and stop only log, so the activity stays current while in the background.
        LogHelper.d(TAG, "onPause " + activity);
    }

    public void onStop(Activity activity) {
        LogHelper.d(TAG, "onStop " + activity);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        RiverSDKApplicationProxy.setCurrentActivity(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        RiverSDKApplicationProxy.setCurrentActivity(activity);
    }

    public void onDestroy(Activity activity) {
        // Clears the current activity only if it is this one, so a newer activity that has already
        // started stays current.
        if (RiverSDKApplicationProxy.getCurrentActivity() == activity) {
            RiverSDKApplicationProxy.setCurrentActivity(null);
        }
        // Needs sqSDKInit to have run, or billingManager is null.
        billingManager.destroy();
    }
}
