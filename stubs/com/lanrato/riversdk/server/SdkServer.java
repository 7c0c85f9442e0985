/*
 * Stand-in for the publisher's servers behind the SDK (accounts, orders and delivery, event and
 * server reports): a plain one, in memory for the process, not the real back end. See README.md.
 */
package com.lanrato.riversdk.server;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SdkServer {

    private static final String TAG = "SdkServer";

    /** The secret that the server signs sessions with. */
    private static final String SECRET = UUID.randomUUID().toString();

    /** Each device's account. */
    private static final Map<String, String> ACCOUNTS = new HashMap<String, String>();

    private static final Set<String> CREDITED_TOKENS = new HashSet<String>();

    private static final List<String> REPORTS = new ArrayList<String>();

    private static int lastUserId = 100000;

    private static int lastOrderId;

    private static String sessionUserId;

    /**
     * Logs the device's account in; a user already logged in stays that user.
     */
    public static synchronized Map<String, String> login(String device) {
        if (sessionUserId == null) {
            if (!ACCOUNTS.containsKey(device)) {
                ACCOUNTS.put(device, String.valueOf(++lastUserId));
            }
            sessionUserId = ACCOUNTS.get(device);
        }
        return session();
    }

    /**
     * Gives the device a new account and logs it in.
     */
    public static synchronized Map<String, String> switchAccount(String device) {
        ACCOUNTS.put(device, String.valueOf(++lastUserId));
        sessionUserId = ACCOUNTS.get(device);
        return session();
    }

    public static synchronized void logout() {
        sessionUserId = null;
    }

    public static synchronized String getUserId() {
        return sessionUserId;
    }

    private static Map<String, String> session() {
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, String> map = new HashMap<String, String>();
        map.put("userId", sessionUserId);
        map.put("timeStamp", timeStamp);
        map.put("sign", md5(sessionUserId + timeStamp + SECRET));
        map.put("fromPreRegister", "0");
        return map;
    }

    /**
     * Makes an order for the user logged in.
     *
     * @throws IllegalStateException when no user is logged in
     */
    public static synchronized String createOrder(String productId) {
        checkLogin();
        String orderId = "GPA." + sessionUserId + "-" + (++lastOrderId);
        Log.i(TAG, "order " + orderId + " " + productId);
        return orderId;
    }

    /**
     * Credits a purchase to the user logged in; a purchase token is credited once.
     *
     * @throws IllegalStateException when no user is logged in
     */
    public static synchronized void deliver(String productId, String purchaseToken) {
        checkLogin();
        if (CREDITED_TOKENS.add(purchaseToken)) {
            Log.i(TAG, "credited " + productId + " to " + sessionUserId);
        } else {
            Log.i(TAG, "already credited " + purchaseToken);
        }
    }

    private static void checkLogin() {
        if (sessionUserId == null) {
            throw new IllegalStateException("not logged in");
        }
    }

    /**
     * Keeps a game event or a server report, in the order sent.
     */
    public static synchronized void report(String report) {
        Log.i(TAG, "report " + report);
        REPORTS.add(report);
    }

    public static synchronized List<String> getReports() {
        return new ArrayList<String>(REPORTS);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
