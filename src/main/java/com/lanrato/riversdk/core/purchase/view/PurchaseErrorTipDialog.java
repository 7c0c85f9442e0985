/*
 * Shows a purchase's tip as an AlertDialog built from a plain Builder: the message, an OK button,
 * a title only when one is set, and for GOOGLE_LACK_PERM a second button labelled actionText that
 * opens the Google Play app.
 */
package com.lanrato.riversdk.core.purchase.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.flow.stage.processor.GpErrorProcessor;

/**
 * The tip that tells the player how a purchase ended.
 */
public class PurchaseErrorTipDialog {

    /**
     * GOOGLE_LACK_PERM adds the Google Play button; any other type shows the message and OK only.
     */
    public enum Type {
        GENGERAL, GOOGLE_LACK_PERM
    }

    /**
     * Filled in by its callers, as OneStoreErrorProcessor sets message; showDialog reads type,
     * title, message and actionText.
     */
    public static class Builder {
        public int mode;
        public Type type;
        public String title;
        public String message;
        public String actionText;
    }

    public static void showDialog(final Activity activity, Builder builder) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setMessage(builder.message)
                .setPositiveButton(ResourceUtils.getString(activity, "r1_ok"), null);
        // A null or empty title leaves the dialog without one.
        if (StringUtils.isNotEmpty(builder.title)) {
            dialog.setTitle(builder.title);
        }
        if (builder.type == Type.GOOGLE_LACK_PERM) {
            // Google Play's own app is where the player activates the store
            dialog.setNegativeButton(builder.actionText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(GpErrorProcessor.GOOGLE_PLAY_PACKAGE);
                    // Null when the Google Play app is not installed; the click then only closes
                    // the dialog.
                    if (intent != null) {
                        activity.startActivity(intent);
                    }
                }
            });
        }
        dialog.show();
    }
}
