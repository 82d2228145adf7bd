/*
 * Calls FaceetModule's React methods as the JavaScript side would and checks how each promise
 * settles. It runs against a StubServer with a certificate authority mounted on it, and
 * MelliCardRepository is pointed at that server. The EidSigningExample helpers produce a real
 * enrolled state, and biometric prompts are answered through the shadow BiometricPrompt. Started
 * screens are answered by feeding results to ReactHost.onActivityResult, whose events land in
 * host.emitted. Build tags drive the rooted checks: setUp sets release-keys, and switching to
 * test-keys makes the same calls reject.
 */
package com.lorvelix.utils;

import static com.ixnolin.example.EidEnrollment.answerBiometricPrompt;
import static com.ixnolin.example.EidSigningExample.await;
import static com.ixnolin.example.EidSigningExample.enroll;
import static com.ixnolin.example.EidSigningExample.pdf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixnolin.example.EidSigningExample;
import com.ixnolin.example.ReactHost;
import com.ixnolin.faceet.eid.app.activities.EIDAuthenticateActivity;
import com.ixnolin.faceet.eid.app.activities.EIDEnrollActivity;
import com.ixnolin.faceet.eid.business.models.CertificateType;
import com.ixnolin.faceet.eid.sdk.FaceetEIDSDK;
import com.ixnolin.stub.CertificateAuthority;
import com.ixnolin.stub.StubServer;
import com.ixnolin.stub.keystore.AndroidKeyStoreProvider;
import com.lorvelix.utils.faceet.FaceetModule;
import com.orhanobut.hawk.Hawk;
import com.telvotec.enrollment.MelliCardRepository;
import com.telvotec.enrollment.StorageManager;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** Job 10: FaceetModule's methods called as the JS side calls them, each settling its promise as its code says. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReactHost.ShadowArguments.class)
public class FaceetModuleTest {
    private static final String NATIONAL_CODE = EidSigningExample.NATIONAL_CODE;

    private StubServer server;
    private CertificateAuthority authority;
    private FragmentActivity activity;
    private ReactHost host;
    private FaceetModule module;

    @Before
    public void setUp() throws Exception {
        // resetEnrolledState clears whatever an earlier test enrolled, which the not-enrolled
        // asserts at the start of several tests depend on.
        EidSigningExample.resetEnrolledState();
        // release-keys is the clean baseline; isEnrollGetUserAndLogOutFollowTheEnrollment later
        // sets test-keys to get deviceRootedError.
        ShadowBuild.setTags("release-keys");
        server = new StubServer();
        authority = new CertificateAuthority().mount(server);
        MelliCardRepository.init(server.url(), "api-key", "127.0.0.1",
                "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", null, "ISSUE_SMART_TRUST_CERTIFICATE", null);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // enroll needs a secure lock screen; the enroll test turns it off to get biometricError.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        PDFBoxResourceLoader.init(activity);
        host = new ReactHost(activity);
        module = host.module(new UtilsPackage(), "FaceetModule");
    }

    /**
     * Resets what outlives one test: the server, Hawk storage when it was built, the static
     * StorageManager instance, and the keystore provider, which is reinstalled through
     * AndroidKeyStoreProvider.install.
     */
    @After
    public void tearDown() {
        server.stop();
        if (Hawk.isBuilt()) Hawk.destroy();
        StorageManager.instance = null;
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void isEnrollGetUserAndLogOutFollowTheEnrollment() throws Exception {
        // Before enrollment, isEnroll resolves the string "false" rather than a boolean, and
        // getUser resolves with a null value rather than rejecting.
        assertEquals("false", ReactHost.call(p -> module.isEnroll("ETEMAD", p)).value);
        ReactHost.Result none = ReactHost.call(module::getUser);
        assertTrue(none.resolved);
        assertNull(none.value);

        enroll(activity, authority, CertificateType.ETEMAD);
        assertEquals("true", ReactHost.call(p -> module.isEnroll("ETEMAD", p)).value);
        // Enrollment is per certificate type: ETEMAD is enrolled, NAMAD is not.
        assertEquals("false", ReactHost.call(p -> module.isEnroll("NAMAD", p)).value);
        ReadableMap user = (ReadableMap) ReactHost.call(module::getUser).value;
        assertEquals(NATIONAL_CODE, user.getString("nationalCode"));
        assertEquals("09121234567", user.getString("phoneNumber"));
        assertEquals("1234567890", user.getString("postalCode"));

        // logOut clears the ETEMAD enrollment, so isEnroll and getUser go back to their
        // pre-enrollment answers.
        assertEquals("OK", ReactHost.call(p -> module.logOut("ETEMAD", p)).value);
        assertEquals("false", ReactHost.call(p -> module.isEnroll("ETEMAD", p)).value);
        assertNull(ReactHost.call(module::getUser).value);

        ShadowBuild.setTags("test-keys");
        // With test-keys, the read calls reject with deviceRootedError, while logOut reports its
        // own logoutError code.
        assertEquals("deviceRootedError", ReactHost.call(p -> module.isEnroll("ETEMAD", p)).code);
        assertEquals("deviceRootedError", ReactHost.call(module::getUser).code);
        assertEquals("logoutError", ReactHost.call(p -> module.logOut("ETEMAD", p)).code);
    }

    @Test
    public void signAndSignPdfResolveWhatTheEnrolledKeySigned() throws Exception {
        // Without an enrolled key, both signing calls reject with userNotEnrolledException; the
        // pdf argument is only an empty JSON array.
        assertEquals("userNotEnrolledException", ReactHost.call(p -> module.sign("text", "Ali Rezaei", "ETEMAD", p)).code);
        assertEquals("userNotEnrolledException", ReactHost.call(p -> module.signPdf("[]", "Ali Rezaei", "ETEMAD", p)).code);

        enroll(activity, authority, CertificateType.ETEMAD);
        ReactHost.Result signed = ReactHost.call(p -> module.sign("I agree", "Ali Rezaei", "ETEMAD", p));
        // The promise settles only after the biometric prompt is answered, so the test answers it
        // first and then waits for either outcome.
        answerBiometricPrompt();
        await(() -> signed.resolved || signed.rejected);
        ReadableMap map = (ReadableMap) signed.value;
        // signedTextWithNationalCode is signedText with a colon and the national code appended; a
        // signedText of "S" gives "S:" followed by NATIONAL_CODE.
        assertEquals(map.getString("signedText") + ":" + NATIONAL_CODE, map.getString("signedTextWithNationalCode"));

        // signPdf takes a JSON array built from two pdf() documents and resolves a JSON array of
        // base64 documents of the same length; the first must hold exactly one signature
        // dictionary.
        String pdfs = new Gson().toJson(Arrays.asList(pdf(), pdf()));
        ReactHost.Result signedPdfs = ReactHost.call(p -> module.signPdf(pdfs, "Ali Rezaei", "ETEMAD", p));
        answerBiometricPrompt();
        await(() -> signedPdfs.resolved || signedPdfs.rejected);
        List<?> files = new Gson().fromJson((String) signedPdfs.value, List.class);
        assertEquals(2, files.size());
        try (PDDocument document = PDDocument.load(Base64.getDecoder().decode((String) files.get(0)))) {
            assertEquals(1, document.getSignatureDictionaries().size());
        }

        ReactHost.Result cancelled = ReactHost.call(p -> module.sign("I agree", "Ali Rezaei", "ETEMAD", p));
        // Idling the main looper lets the prompt session start, so the error below has a current
        // session to fail.
        shadowOf(Looper.getMainLooper()).idle();
        // An authentication error on the prompt turns into a rejected sign promise with signError.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "cancelled");
        await(() -> cancelled.resolved || cancelled.rejected);
        assertEquals("signError", cancelled.code);
    }

    @Test
    public void enrollAndAuthenticateStartTheScreensAndEmitTheirResults() throws Exception {
        JsonObject user = new JsonObject();
        user.addProperty("phoneNumber", "09121234567");
        user.addProperty("nationalCode", NATIONAL_CODE);
        // enroll resolves "OK" at once and reports the enroll screen's outcome separately, as an
        // onActivityResult event emitted to JavaScript.
        ReactHost.Result enrolling = ReactHost.call(p -> module.enroll("fa", "licence", "ETEMAD", user.toString(), "09121234567", false, p));
        assertEquals("OK", enrolling.value);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EIDEnrollActivity.class.getName(), started.intent.getComponent().getClassName());
        // The result comes back under the SDK's EID_REQUEST_CODE; its IS_ENROLLED extra appears as
        // is_enrolled in the event, alongside resultCode.
        host.onActivityResult(activity, FaceetEIDSDK.EID_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(EIDEnrollActivity.IS_ENROLLED, true));
        ReadableMap event = (ReadableMap) host.emitted.get(0).get(1);
        assertEquals("onActivityResult", host.emitted.get(0).get(0));
        assertEquals(Activity.RESULT_OK, event.getInt("resultCode"));
        assertTrue(event.getBoolean("is_enrolled"));

        // The module rejects 0012345678 as melliCodeIsNotValidError; the valid code is restored
        // next, so the following rejection can only come from the insecure lock screen.
        user.addProperty("nationalCode", "0012345678");
        assertEquals("melliCodeIsNotValidError",
                ReactHost.call(p -> module.enroll("fa", "licence", "ETEMAD", user.toString(), "09121234567", false, p)).code);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        user.addProperty("nationalCode", NATIONAL_CODE);
        assertEquals("biometricError",
                ReactHost.call(p -> module.enroll("fa", "licence", "ETEMAD", user.toString(), "09121234567", false, p)).code);

        // authenticate resolves the string "true" and starts the authenticate screen; its
        // IS_AUTHENTICATED and AUTHENTICATION_REFERENCE_TOKEN extras come back as is_authenticated
        // and authenticate_reference_token in the latest event.
        assertEquals("true", ReactHost.call(p -> module.authenticate("fa", "licence", NATIONAL_CODE, p)).value);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EIDAuthenticateActivity.class.getName(), started.intent.getComponent().getClassName());
        host.onActivityResult(activity, FaceetEIDSDK.AUTHENTICATION_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("IS_AUTHENTICATED", true).putExtra("AUTHENTICATION_REFERENCE_TOKEN", "token"));
        event = (ReadableMap) host.emitted.get(host.emitted.size() - 1).get(1);
        assertTrue(event.getBoolean("is_authenticated"));
        assertEquals("token", event.getString("authenticate_reference_token"));
        assertEquals("melliCodeIsNotValidError", ReactHost.call(p -> module.authenticate("fa", "licence", "0012345678", p)).code);
    }

    @Test
    public void repeatedEnrollAndAuthenticateEmitEachResultOnce() throws Exception {
        JsonObject user = new JsonObject();
        user.addProperty("phoneNumber", "09121234567");
        user.addProperty("nationalCode", NATIONAL_CODE);
        String valid = user.toString();
        user.addProperty("nationalCode", "0012345678");
        String invalid = user.toString();
        // Valid, invalid, valid: a result is delivered only after the valid calls, since the
        // invalid call rejects.
        for (String info : Arrays.asList(valid, invalid, valid)) {
            ReactHost.call(p -> module.enroll("fa", "licence", "ETEMAD", info, "09121234567", false, p));
            if (info.equals(valid)) host.onActivityResult(activity, FaceetEIDSDK.EID_REQUEST_CODE, Activity.RESULT_OK, null);
        }
        for (String code : Arrays.asList(NATIONAL_CODE, "0012345678", NATIONAL_CODE)) {
            ReactHost.call(p -> module.authenticate("fa", "licence", code, p));
            if (code.equals(NATIONAL_CODE)) host.onActivityResult(activity, FaceetEIDSDK.AUTHENTICATION_REQUEST_CODE, Activity.RESULT_OK, null);
        }

        // Two enroll results plus two authenticate results make four; any more would mean a result
        // was emitted again, for instance by a listener left over from an earlier call.
        assertEquals(4, host.emitted.size());
    }

    @Test
    public void getPublicKeyAnswersTheEnrolledKey() throws Exception {
        // Without an enrolled certificate, getPublicKey rejects, and the test checks its message
        // rather than a code.
        ReactHost.Result missing = ReactHost.call(module::getPublicKey);
        assertTrue(missing.rejected);
        assertEquals("Certificate is not exist", missing.message);

        X509Certificate certificate = enroll(activity, authority, CertificateType.ETEMAD);
        // After enrollment, the resolved value is the base64 of the encoded public key from the
        // certificate that enroll returned.
        assertEquals(Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded()),
                ReactHost.call(module::getPublicKey).value);
    }
}
