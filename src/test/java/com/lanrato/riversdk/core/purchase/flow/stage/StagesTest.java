/*
 * Tests how a raw callback message becomes the result a game sees. UnitedStatusCodeStage maps the
 * platform and status to 1 for success, -1 for cancel or 0 for failure. The wrapped
 * OptimizeMsgStage rewrites msg as [status][store code] text and shows it in an AlertDialog unless
 * silent. The store's code arrives as a leading [code], which MessageParser reads as a pair or,
 * after the status, as a list.
 */
package com.lanrato.riversdk.core.purchase.flow.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.Pair;

import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.handler.CallbackMessage;
import com.lanrato.riversdk.core.util.MessageParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StagesTest {

    private Activity activity;

    private int code;

    private Map<String, String> params;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Puts msg into the payload only when one is given, so the no-msg tests reach the stages'
     * default texts.
     */
    private void resolve(String platform, int status, String msg, boolean silent) {
        Map<String, String> given = new HashMap<String, String>();
        if (msg != null) {
            given.put("msg", msg);
        }
        // Only silent varies between tests. The other OptimizeMsgStage arguments stay 0 and null.
        new UnitedStatusCodeStage(activity, new OptimizeMsgStage(activity, 0, silent, null))
                .dispatch(new CallbackMessage(new CallbackMessage.Payload(platform, status, given)), new SDKCallback() {
                    @Override
                    public void onResult(int resultCode, Map<String, String> map) {
                        code = resultCode;
                        params = map;
                    }
                });
    }

    private void assertResult(int expectedCode, String expectedMsg) {
        assertEquals(expectedCode, code);
        assertEquals(expectedMsg, params.get("msg"));
        // The dialog must show exactly the text returned in msg.
        assertEquals(expectedMsg, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void successIsOneWithSuccess() {
        resolve("googlePlay", 1, null, false);
        assertResult(1, "SUCCESS");
    }

    @Test
    public void cancelIsMinusOne() {
        resolve("googlePlay", -1, null, false);
        // With no msg, a cancel gets the default store code 10000 and the canceled text, while
        // status 1 gives plain SUCCESS.
        assertResult(-1, "[-1][10000]The purchase was canceled.");
        assertEquals("-1", params.get("errorCode"));
    }

    @Test
    public void status20070IsACancelWithTheTipsTitle() {
        // 20070 counts as a cancel but keeps the caller's text and adds a tips title.
        resolve("googlePlay", 20070, "later", false);
        assertResult(-1, "[20070][10000]later");
        assertEquals("Purchase tips", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void theStoresCancelIsMinusOneWithTheCanceledText() {
        // Store code [1] is read as a user cancel: the text is replaced and the code becomes -1.
        resolve("googlePlay", 20005, "[1]:User canceled", false);
        assertResult(-1, "[20005][1]The purchase was canceled.");
    }

    @Test
    public void missingStoreDataIsALackOfPermissionWithTheActivateButton() {
        // Registers a launcher activity for that package, so the Activate button has something to
        // start.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.vending");
        ResolveInfo play = new ResolveInfo();
        play.activityInfo = new ActivityInfo();
        play.activityInfo.packageName = "com.android.vending";
        play.activityInfo.name = "com.android.vending.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launch, play);

        // Store code 6 with the null-data text is a permission failure, 0, and the dialog gains an
        // Activate button that launches the registered package.
        resolve("googlePlay", 20005, "[6]:Error: data is null", false);
        assertResult(0, "[20005][6]Google Play lacks a permission, please activate Google Play and try again.");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Activate", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.android.vending", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aPlainFailureIsAPurchaseError() {
        resolve("googlePlay", 20003, "init failed", false);
        // A msg with no leading [code] gets 10000 and the generic purchase-failed text.
        assertResult(0, "[20003][10000]The purchase failed, please try again later.");
    }

    @Test
    public void aServerFailureIsANetworkError() {
        // Server code 10001 becomes the network error text, whatever text came with it.
        resolve("googlePlay", 20001, "[10001]:not logged in", false);
        assertResult(0, "[20001][10001]Network error, please check your connection and try again.");
    }

    @Test
    public void oneStoreKeepsTheStoresText() {
        // On oneStore the store's own text is kept, yet [1] still makes the result a cancel.
        resolve("oneStore", 20005, "[1]:canceled", false);
        assertResult(-1, "[20005][1]:canceled");
    }

    @Test
    public void aSilentStageShowsNoTip() {
        // Silent still resolves the code but shows no dialog.
        resolve("googlePlay", 20005, "[1]:User canceled", true);
        assertEquals(-1, code);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void codesThatAreNotNumbersOrNotKnownKeepTheText() {
        // A code that is not a number, or a number with no known meaning, keeps the original text
        // after the status and gives a failure.
        resolve("googlePlay", 20005, "[x]:odd", false);
        assertResult(0, "[20005][x]:odd");
        resolve("googlePlay", 20004, "[99]:odd", false);
        assertResult(0, "[20004][99]:odd");
    }

    @Test
    public void theParserReadsCodesWithOrWithoutTheColon() {
        // parseCodePair takes one leading [code], with or without a colon after it. parseCodeList
        // needs two leading codes and drops only the first colon after them, so a:b stays whole. A
        // single code, a code that is not at the start, or null gives null.
        assertEquals(Pair.create("1", "text"), MessageParser.parseCodePair("[1]:text"));
        assertEquals(Pair.create("x", "text"), MessageParser.parseCodePair("[x]text"));
        assertEquals(Arrays.asList("20005", "1", "a:b"), MessageParser.parseCodeList("[20005][1]:a:b"));
        assertEquals(Arrays.asList("20003", "10000", "text"), MessageParser.parseCodeList("[20003][10000]text"));
        assertNull(MessageParser.parseCodeList("[1]:text"));
        assertNull(MessageParser.parseCodePair("text [1]"));
        assertNull(MessageParser.parseCodePair(null));
        assertNull(MessageParser.parseCodeList(null));
    }
}
