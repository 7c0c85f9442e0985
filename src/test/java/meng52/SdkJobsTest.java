/*
 * Each test launches MainActivity with PageShadow acting as the page, drives the app through
 * BindingJs.callAndroid, and checks what comes back: page calls read with last(), dialogs from
 * ShadowAlertDialog, log lines from ShadowLog and the report list kept by SdkServer. Purchases are
 * cancelled by the billing store unless a test first calls BillingClient.payNextPurchase, one call
 * per purchase to be paid.
 */
package meng52;

import static meng52.PageShadow.call;
import static meng52.PageShadow.idle;
import static meng52.PageShadow.last;
import static meng52.PageShadow.launch;
import static meng52.PageShadow.logged;
import static meng52.PageShadow.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.lanrato.riversdk.server.SdkServer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * SdkServer's reports and user are reached through static methods, so tests take the report count
 * as a mark before acting and compare only the reports added after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class SdkJobsTest {

    /**
     * An unclosed JSON object ending in a comma; each pay call appends product_id, coinNum and the
     * closing brace.
     */
    private static final String PAY = "{\"role_id\":\"r1\",\"role_name\":\"Hero\",\"role_level\":\"3\",\"server_id\":\"s9\","
            + "\"order_id\":\"cp-1\",\"remark\":\"\",";

    @Test
    public void launchInitsTheSdkAndReportsTheFirstLaunch() {
        // The mark is taken before launch so the first-launch report made during setup is inside
        // the compared range.
        int mark = SdkServer.getReports().size();
        launch();
        assertTrue(logged("TAG", "----------sqSDKInit-------------com.gm99.kd  :1001  :1 :gm99 :"));
        // Launch must add exactly this one report and nothing else.
        assertEquals(Arrays.asList("event custom_loss launchgame_new_firsttime 1"), reportsSince(mark));
    }

    @Test
    public void loginSendsTheAccountToThePageAndKeepsTheUser() throws Exception {
        MainActivity activity = launch();
        call(activity, "login", "");
        JSONObject login = new JSONObject(last()).getJSONObject("data");
        assertEquals("login", new JSONObject(last()).getString("funName"));
        assertEquals("ad_37_tw", login.getString("pf"));
        assertEquals(SdkServer.getUserId(), login.getString("uid"));
        // Only the sign's length and the timestamp's all-digit form are checked, not their values.
        assertEquals(32, login.getString("sign").length());
        assertTrue(login.getString("timestamp").matches("\\d+"));
        assertEquals("0", login.getString("fromPreRegister"));

        call(activity, "login", "");
        // A second login must hand the page the same uid, so the user kept from the first login is
        // reused.
        assertEquals(login.getString("uid"), new JSONObject(last()).getJSONObject("data").getString("uid"));
    }

    @Test
    public void logoutEndsTheSessionAndReloadsThePage() {
        MainActivity activity = launch();
        call(activity, "login", "");
        call(activity, "logout", "");
        // Logout clears SdkServer's user id, and the page is reloaded exactly once.
        assertEquals(null, SdkServer.getUserId());
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
    }

    @Test
    public void theUserCenterSwitchesTheAccountAndReloadsThePage() {
        MainActivity activity = launch();
        call(activity, "login", "");
        String user = SdkServer.getUserId();
        call(activity, "openUserCenter", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the uid read just before opening it, proving the user center reflects
        // the logged-in user.
        assertEquals("User ID: " + user, shadowOf(dialog).getMessage());
        assertTrue(logged("Tools", "userCenter: onViewShow"));

        // The positive button switches the account; idle() runs the posted work before the new
        // user id is compared.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotEquals(user, SdkServer.getUserId());
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
        assertTrue(logged("Tools", "userCenter: onViewDismiss"));
    }

    @Test
    public void anUnpaidPurchaseIsCanceledAndReportsNothing() {
        MainActivity activity = launch();
        call(activity, "login", "");
        int mark = SdkServer.getReports().size();
        call(activity, "pay", PAY + "\"product_id\":\"kingdom.app.pack2\",\"coinNum\":\"60\"}");
        // No payNextPurchase was made, so the store answers with its cancel code 1, which appears
        // as the second bracket in the message.
        assertEquals("[20005][1]The purchase was canceled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A cancelled purchase must add no report at all.
        assertEquals(0, reportsSince(mark).size());
    }

    @Test
    public void aPaidPurchaseReportsTheCoinsTheChargeAndThePacksBenefits() {
        MainActivity activity = launch();
        call(activity, "login", "");
        int mark = SdkServer.getReports().size();
        // Each payNextPurchase covers exactly one purchase, so the second pay needs its own call.
        BillingClient.payNextPurchase();
        call(activity, "pay", PAY + "\"product_id\":\"kingdom.app.pack1\",\"coinNum\":\"60\"}");
        BillingClient.payNextPurchase();
        call(activity, "pay", PAY + "\"product_id\":\"kingdom.app.cs\",\"coinNum\":\"0\"}");
        // pack1 with coinNum 60 yields goldgot_get 60 before its charge and benefit reports, while
        // cs with coinNum 0 yields no money report, only its charge and two benefit reports.
        assertEquals(Arrays.asList("event custom_money_change goldgot_get 60",
                "event custom_active player_charge kingdom.app.pack1",
                "event custom_money_change benefit_pack1 1",
                "event custom_active player_charge kingdom.app.cs",
                "event custom_money_change benefit_cs 1",
                "event custom_active benefit_cscard 1"), reportsSince(mark));
    }

    @Test
    public void savePlayerInfoReportsEachType() {
        MainActivity activity = launch();
        int mark = SdkServer.getReports().size();
        // Role fields shared by the calls below; the last call sends type 2 with server_id alone.
        String role = "\"server_id\":\"s9\",\"role_id\":\"r1\",\"role_name\":\"Hero\",\"role_level\":\"3\"";
        call(activity, "savePlayerInfo", "{\"type\":\"1\"," + role + "}");
        call(activity, "savePlayerInfo", "{\"type\":\"2\"," + role + "}");
        call(activity, "savePlayerInfo", "{\"type\":\"3\"," + role + "}");
        call(activity, "savePlayerInfo", "{\"type\":\"4\",\"newCoin\":\"320\",\"oldCoin\":\"500\"," + role + "}");
        call(activity, "savePlayerInfo", "{\"type\":\"4\",\"newCoin\":\"600\",\"oldCoin\":\"500\"," + role + "}");
        call(activity, "savePlayerInfo", "{\"type\":\"6\",\"newGold\":\"40\",\"oldGold\":\"100\"," + role + "}");
        call(activity, "savePlayerInfo", "{\"type\":\"6\",\"newGold\":\"100\",\"oldGold\":\"100\"," + role + "}");
        call(activity, "savePlayerInfo", "{\"type\":\"2\",\"server_id\":\"s9\"}");
        // Old coin 500 and new coin 320 give goldgot_cost 180 (500 - 320), and the rise from 500
        // to 600 adds no report; old gold 100 and new gold 40 give coin_cost 60; the last two
        // calls add only coin_get 0 between them.
        assertEquals(Arrays.asList("server {roleId=r1, roleLevel=3, roleName=Hero, serverCode=s9}",
                "event custom_active player_levelup 3",
                "event custom_loss story_launch_end 1",
                "event custom_active use_namecard 1",
                "event custom_money_change goldgot_cost 180",
                "event custom_money_change coin_cost 60",
                "event custom_money_change coin_get 0"), reportsSince(mark));
    }

    @Test
    public void saveActionInfoReportsEachTypeAndEachResourceStageOnce() {
        MainActivity activity = launch();
        // These flags are static and may already be set by an earlier test in the run, which would
        // suppress the stage reports this test expects.
        Tools.isUpdateResoueceBegin = Tools.isUpdateResouece30per = Tools.isUpdateResouece60per = Tools.isUpdateResoueceEnd = false;
        int mark = SdkServer.getReports().size();
        // Six progress values, including a repeated 1, must yield the four stage reports once
        // each.
        for (String progress : new String[]{"0.1", "0.2", "0.45", "0.7", "1", "1"}) {
            call(activity, "saveActionInfo", "{\"type\":\"1\",\"progress\":\"" + progress + "\"}");
        }
        // Types 2 and 4 carry an index and type 3 a channel; together these thirteen actions must
        // give exactly the fourteen reports after the stage reports, in this order.
        for (String action : new String[]{"\"2\",\"index\":\"2\"", "\"3\",\"channel\":\"1\"", "\"4\",\"index\":\"6\"", "\"5\"", "\"6\"",
                "\"100\"", "\"101\"", "\"102\"", "\"103\"", "\"110\"", "\"200\"", "\"201\"", "\"999\""}) {
            call(activity, "saveActionInfo", "{\"type\":" + action + "}");
        }
        assertEquals(Arrays.asList("event custom_loss resource_update_begin 1",
                "event custom_loss resource_update_30per 1",
                "event custom_loss resource_update_60per 1",
                "event custom_loss resource_update_end 1",
                "event custom_money_change kingdom_gacha1500 1",
                "event custom_social send_msg_country 1",
                "event custom_active player_level7 1",
                "event custom_active benefit_superpack 1",
                "event custom_active benefit_levelup_pack 1",
                "event custom_recharge_check check_recharge 1",
                "event custom_recharge_check check_firstcharge 1",
                "event custom_recharge_check check_surprise_pack 1",
                "event custom_social open_chat 1",
                "event custom_active battlearena_enter 1",
                "event custom_money_change gold_refresh_govern 1",
                "event custom_active gold_refresh_govern 1",
                "event custom_money_change gold_levelup_govern 1",
                "event custom_active gold_levelup_govern 1"), reportsSince(mark));
    }

    @Test
    public void theBackKeyAsksToExitAndYesFinishes() {
        MainActivity activity = launch();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit the game?", shadowOf(dialog).getMessage());
        // The negative button logs that the exit did not succeed and leaves the activity running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(logged("TAG", "sqSDKExitGame did not Success"));
        assertFalse(activity.isFinishing());

        // A second back press opens a new dialog; its positive button logs success and finishes
        // the activity.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(logged("TAG", "sqSDKExitGame Success"));
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns a view of the live list from the mark on; List.equals compares it with the expected
     * list element by element.
     */
    private static List<String> reportsSince(int mark) {
        List<String> reports = SdkServer.getReports();
        return reports.subList(mark, reports.size());
    }
}
