/*
 * Checks EncryptionModule's key exchange both ways against the test-side EncryptionServerKey. The
 * module's public key, read through getPublicKey, is what the server side encrypts to and decrypts
 * with, so each round trip shows that both ends agree. A ciphertext altered by one bit must
 * reject.
 */
package com.lorvelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixnolin.example.ReactHost;
import com.ixnolin.stub.EncryptionServerKey;
import com.lorvelix.utils.encryptionModule.ECCUtil;
import com.lorvelix.utils.encryptionModule.EncryptionModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class EncryptionModuleTest {

    private EncryptionModule module;

    @Before
    public void setUp() {
        // process-wide: the module's key pair, and a "SC" provider another sandbox's class loader may have added
        ECCUtil._generatedKey = null;
        Security.removeProvider("SC");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The module is built only after ECCUtil's static key is cleared, so it cannot pick up a
        // key pair that a previous test left behind.
        module = new ReactHost(activity).module(new UtilsPackage(), "EncryptionModule");
    }

    @Test
    public void encryptsForTheServerAndDecryptsWhatTheServerSends() throws Exception {
        String clientKey = (String) ReactHost.call(module::getPublicKey).value;

        ReactHost.Result sealed = ReactHost.call(p -> module.encrypt("0012345678", p));
        assertEquals("0012345678", EncryptionServerKey.decrypt(clientKey, (String) sealed.value));

        String fromServer = EncryptionServerKey.encrypt(clientKey, "{\"status\": \"verified\"}");
        assertEquals("{\"status\": \"verified\"}", ReactHost.call(p -> module.decrypt(fromServer, p)).value);
    }

    @Test
    public void tamperedCiphertextRejects() throws Exception {
        String clientKey = (String) ReactHost.call(module::getPublicKey).value;
        byte[] sealed = Base64.getDecoder().decode(EncryptionServerKey.encrypt(clientKey, "verified"));
        // One bit of the decoded ciphertext is flipped and then re-encoded, keeping the input
        // valid base64 so the rejection comes from decryption rather than from decoding.
        sealed[14] ^= 1;

        ReactHost.Result opened = ReactHost.call(p -> module.decrypt(Base64.getEncoder().encodeToString(sealed), p));

        assertTrue(opened.rejected);
        assertEquals("Decrypt Failed", opened.code);
    }
}
