package com.lanrato.riversdk.functions.googleplay.billing.manager;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature of a purchase with the app's public key.
 */
public class PurchaseValidator {

    private static final String KEY_FACTORY_ALGORITHM = "RSA";

    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Whether signature is the store's SHA1withRSA signature of signedData.
     *
     * @param base64PublicKey the Base64 of the X.509 public key
     * @throws IOException when the key can't be read
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        PublicKey key;
        try {
            // A key that isn't Base64 or isn't an X.509 RSA key throws IOException before data or
            // signature are looked at, so a bad key is reported even when the signature is empty.
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Invalid public key", e);
        }
        // Null or empty data or signature is a refusal, not an error.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // Verified over the UTF-8 bytes of the text, so non-ASCII data must have been signed
            // as UTF-8.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A signature that isn't valid Base64 counts as not verified instead of throwing.
            return false;
        }
    }
}
