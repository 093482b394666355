package com.rennoto.plugin.iap.android;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies the purchases that Google Play signs with the app's key.
 */
public class Security {
    /**
     * @param base64PublicKey the app's Base64 X.509 RSA public key
     * @param signedData the purchase's original JSON
     * @param signature the Base64 SHA1withRSA signature of signedData
     * @return true if the signature matches the data under the key
     * @throws IOException if the key cannot be decoded
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        PublicKey key;
        try {
            // A key that is not Base64 or not an X.509 RSA key throws IOException, so callers can
            // tell a bad key from a bad signature.
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Invalid key: " + e);
        }

        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            // The signature must cover exactly these bytes; any change to the JSON text fails
            // verification.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A signature that is not Base64, or fails during verifying, counts as unverified
            // rather than as an error.
            return false;
        }
    }
}
