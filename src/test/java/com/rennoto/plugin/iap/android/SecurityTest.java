/*
 * Checks Security.verifyPurchase with a freshly generated RSA pair and a SHA1withRSA signature
 * over a small JSON string.
 */
package com.rennoto.plugin.iap.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Test
    public void verifiesOnlyASignatureOfTheDataUnderTheKey() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("{\"productId\":\"gems\"}".getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, "{\"productId\":\"gems\"}", signature));
        // A signature made over the gems data does not verify the coins data.
        assertFalse(Security.verifyPurchase(key, "{\"productId\":\"coins\"}", signature));
        // A signature that is not Base64 makes the decoder throw IllegalArgumentException, which
        // verifyPurchase turns into false.
        assertFalse(Security.verifyPurchase(key, "{\"productId\":\"gems\"}", "not base64!"));
        // A key string that decodes but is not an X.509 key throws IOException instead of
        // returning false.
        assertThrows(IOException.class, () -> Security.verifyPurchase("bm90IGEga2V5", "{}", signature));
    }
}
