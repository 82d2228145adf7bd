/*
 * Calls FaceetEIDSDK's public methods directly on a FragmentActivity, without the enrollment
 * screens. EidSigningExample.enroll puts a certificate in place, issued by the
 * CertificateAuthority mounted on the StubServer. Tests then read the enrollment, sign text and
 * PDFs, and check what reaches the listeners. Each signing waits behind a BiometricPrompt, which
 * tests answer, fail or end in error through ShadowBiometricPrompt. await polls until a listener
 * field changes, and Bouncy Castle checks every signature against the issued certificate.
 */
package com.ixnolin.faceet.eid.sdk;

import static com.ixnolin.example.EidEnrollment.answerBiometricPrompt;
import static com.ixnolin.example.EidSigningExample.await;
import static com.ixnolin.example.EidSigningExample.enroll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.ixnolin.example.EidSigningExample;
import com.ixnolin.faceet.eid.business.exceptions.BiometricException;
import com.ixnolin.faceet.eid.business.exceptions.KeyExpiredException;
import com.ixnolin.faceet.eid.business.exceptions.MelliCodeIsNotValidException;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;
import com.ixnolin.faceet.eid.business.exceptions.UserNotEnrolledException;
import com.ixnolin.faceet.eid.business.models.CertificateType;
import com.ixnolin.faceet.eid.business.models.SignResult;
import com.ixnolin.faceet.eid.business.models.network.IssueCertificateRequestDto;
import com.ixnolin.stub.BadGateway;
import com.ixnolin.stub.CertificateAuthority;
import com.ixnolin.stub.StubServer;
import com.ixnolin.stub.keystore.AndroidKeyStoreProvider;
import com.telvotec.enrollment.CertificateProviderFactory;
import com.telvotec.enrollment.MelliCardRepository;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FaceetEIDSDKTest {

    private static final String NATIONAL_CODE = EidSigningExample.NATIONAL_CODE;
    /**
     * 365 × 24 × 60 × 60 × 1000 = 31,536,000,000 ms, above the int limit of 2,147,483,647. The
     * 365L starts the product in long so it does not overflow.
     */
    private static final long YEAR_MILLIS = 365L * 24 * 60 * 60 * 1000;

    private StubServer server;
    private CertificateAuthority authority;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Cleared before the new server starts, so no enrollment from an earlier test counts here.
        EidSigningExample.resetEnrolledState();
        server = new StubServer();
        authority = new CertificateAuthority().mount(server);
        // Points MelliCardRepository at this test's server, so certificate requests reach the
        // mounted CertificateAuthority.
        MelliCardRepository.init(server.url(), "api-key", "127.0.0.1",
                "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", "commission", "ISSUE_SMART_TRUST_CERTIFICATE", null);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // PDFBox-Android must be initialised with a Context before any PDF is built or loaded, as
        // pdf() and the signing tests do.
        PDFBoxResourceLoader.init(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void enrollmentIsReadThenEndedByLogout() throws Exception {
        X509Certificate issued = enroll(activity, authority, CertificateType.ETEMAD);

        assertTrue(FaceetEIDSDK.isEnroll(activity, CertificateType.ETEMAD));
        assertFalse(FaceetEIDSDK.isEnroll(activity, CertificateType.NAMAD));
        assertEquals(NATIONAL_CODE, FaceetEIDSDK.getUser(activity).getNationalCode());
        // getCertificate must return the issued certificate itself. verify throws unless the
        // ETEMAD authority's key signed it.
        assertEquals(issued, FaceetEIDSDK.getCertificate(activity, CertificateType.ETEMAD));
        issued.verify(authority.caCertificate("ETEMAD").getPublicKey());

        // One logout must clear the enrollment, the stored user and the certificate, as the three
        // checks below show.
        FaceetEIDSDK.logout(activity, CertificateType.ETEMAD);

        assertFalse(FaceetEIDSDK.isEnroll(activity, CertificateType.ETEMAD));
        assertNull(FaceetEIDSDK.getUser(activity));
        assertNull(FaceetEIDSDK.getCertificate(activity, CertificateType.ETEMAD));
    }

    @Test
    public void namadEnrollmentUsesItsOwnKeyAndIssuer() throws Exception {
        X509Certificate issued = enroll(activity, authority, CertificateType.NAMAD);

        assertTrue(FaceetEIDSDK.isEnroll(activity, CertificateType.NAMAD));
        assertFalse(FaceetEIDSDK.isEnroll(activity, CertificateType.ETEMAD));
        // A Namad certificate must be signed by the NAMAD authority, not the ETEMAD one.
        issued.verify(authority.caCertificate("NAMAD").getPublicKey());
    }

    @Test
    public void signTextGivesCmsOverTheTextWithTheNationalCode() throws Exception {
        X509Certificate certificate = enroll(activity, authority, CertificateType.ETEMAD);
        TextListener listener = new TextListener();

        FaceetEIDSDK.sign(activity, "I agree to the contract", CertificateType.ETEMAD, listener);
        answerBiometricPrompt();
        await(() -> listener.result != null);

        SignResult result = listener.result;
        // The signed text is a base64 CMS with the content included, so the UTF-8 text can be read
        // back out of it.
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(result.getSignedText()));
        assertEquals("I agree to the contract",
                new String((byte[]) cms.getSignedContent().getContent(), StandardCharsets.UTF_8));
        assertVerifies(cms, certificate);
        // The variant with the national code is the base64 signature, then ":", then the national
        // code.
        assertEquals(result.getSignedText() + ":" + NATIONAL_CODE, result.getSignedTextWithNationalCode());
    }

    @Test
    public void signPdfSignsEachDocumentOverItsByteRange() throws Exception {
        X509Certificate certificate = enroll(activity, authority, CertificateType.ETEMAD);
        PdfListener listener = new PdfListener();

        FaceetEIDSDK.signPdf(activity, Arrays.asList(pdf(false), pdf(false)), CertificateType.ETEMAD, listener);
        answerBiometricPrompt();
        // Waiting for either a completion or an error keeps a failure from leaving the test
        // polling until it times out.
        await(() -> listener.completed.size() == 1 || !listener.errors.isEmpty());

        assertTrue(listener.errors.isEmpty());
        assertEquals(2, listener.next.size());
        // onNext fires once for each document in order, and onComplete once, with the same list.
        assertEquals(listener.next, listener.completed.get(0));
        for (String signed : listener.next) {
            byte[] bytes = Base64.getDecoder().decode(signed);
            try (PDDocument document = PDDocument.load(bytes)) {
                PDSignature signature = document.getLastSignatureDictionary();
                // A detached signature does not carry the signed bytes. getSignedContent supplies
                // them from the signature's ByteRange, and the CMS is verified over those.
                assertEquals(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED.getName(), signature.getSubFilter());
                CMSSignedData cms = new CMSSignedData(
                        new CMSProcessableByteArray(signature.getSignedContent(bytes)), signature.getContents(bytes));
                assertVerifies(cms, certificate);
            }
        }
    }

    @Test
    public void signingNeedsAnEnrollment() throws Exception {
        try {
            // Without an enrollment, both calls throw straight away, before any prompt opens.
            FaceetEIDSDK.sign(activity, "text", CertificateType.ETEMAD, new TextListener());
            fail();
        } catch (UserNotEnrolledException expected) {
        }
        try {
            FaceetEIDSDK.signPdf(activity, Arrays.asList(pdf(false)), CertificateType.NAMAD, new PdfListener());
            fail();
        } catch (UserNotEnrolledException expected) {
        }
    }

    @Test
    public void biometricErrorsReachTheListener() throws Exception {
        enroll(activity, authority, CertificateType.ETEMAD);
        TextListener listener = new TextListener();

        FaceetEIDSDK.sign(activity, "text", CertificateType.ETEMAD, listener);
        // Idle first so the prompt exists before it is ended with an error.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        await(() -> !listener.errors.isEmpty());
        // The prompt error must reach onError, wrapped around a SecurityException, and no result
        // may be set.
        assertTrue(listener.errors.get(0).getCause() instanceof SecurityException);
        assertNull(listener.result);

        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // Once biometrics are reported unavailable, sign calls onBiometricError before returning,
        // so this is checked without await.
        FaceetEIDSDK.sign(activity, "text", CertificateType.ETEMAD, listener);
        assertEquals(1, listener.biometricErrors.size());
    }

    @Test
    public void docMdpLockedPdfIsRefused() throws Exception {
        enroll(activity, authority, CertificateType.ETEMAD);
        PdfListener listener = new PdfListener();

        FaceetEIDSDK.signPdf(activity, Arrays.asList(pdf(true)), CertificateType.ETEMAD, listener);
        answerBiometricPrompt();
        await(() -> !listener.errors.isEmpty());

        // The refusal arrives two causes deep as an IllegalStateException, and no document is
        // reported signed.
        assertTrue(listener.errors.get(0).getCause().getCause() instanceof IllegalStateException);
        assertTrue(listener.next.isEmpty());
        assertTrue(listener.completed.isEmpty());
    }

    @Test
    public void expiredKeyEndsTheEnrollment() throws Exception {
        enroll(activity, authority, CertificateType.ETEMAD);
        // Moves the key store's clock two years ahead so the signing key counts as expired.
        AndroidKeyStoreProvider.advanceClock(2 * YEAR_MILLIS);
        TextListener listener = new TextListener();

        FaceetEIDSDK.sign(activity, "text", CertificateType.ETEMAD, listener);
        answerBiometricPrompt();
        await(() -> listener.keyExpired != null || !listener.errors.isEmpty());

        assertTrue(listener.errors.isEmpty());
        assertTrue(listener.keyExpired != null);
        // An expired key calls onKeyExpired rather than onError, and also removes the enrollment
        // and the stored user.
        assertFalse(FaceetEIDSDK.isEnroll(activity, CertificateType.ETEMAD));
        assertNull(FaceetEIDSDK.getUser(activity));
    }

    @Test
    public void anUnrecognisedBiometricLeavesThePromptOpenForAnotherTry() throws Exception {
        enroll(activity, authority, CertificateType.ETEMAD);
        TextListener text = new TextListener();
        PdfListener pdf = new PdfListener();

        FaceetEIDSDK.sign(activity, "text", CertificateType.ETEMAD, text);
        // The prompt is failed once and then approved. This is done for text and then PDF, and
        // neither listener may receive an error.
        failOnceThenAnswer();
        await(() -> text.result != null);
        FaceetEIDSDK.signPdf(activity, Arrays.asList(pdf(false)), CertificateType.ETEMAD, pdf);
        failOnceThenAnswer();
        await(() -> pdf.completed.size() == 1);

        assertTrue(text.errors.isEmpty());
        assertTrue(pdf.errors.isEmpty());
    }

    @Test
    public void aKeyRemovedWhileThePromptIsOpenIsReportedAsAnError() throws Exception {
        enroll(activity, authority, CertificateType.ETEMAD);
        Locale persian = new Locale("fa", "IR");
        // The default locale is set to Persian before signing. The error path must leave it
        // unchanged, as the check after await asserts.
        Locale.setDefault(persian);
        TextListener text = new TextListener();
        FaceetEIDSDK.sign(activity, "text", CertificateType.ETEMAD, text);
        // Logging out while the prompt is open removes the key, so approving the prompt must end
        // in onError. The PDF half repeats this after a fresh enrollment.
        FaceetEIDSDK.logout(activity, CertificateType.ETEMAD);
        answerBiometricPrompt();
        await(() -> !text.errors.isEmpty());
        assertEquals(persian, Locale.getDefault());

        enroll(activity, authority, CertificateType.ETEMAD);
        PdfListener pdf = new PdfListener();
        FaceetEIDSDK.signPdf(activity, Arrays.asList(pdf(false)), CertificateType.ETEMAD, pdf);
        FaceetEIDSDK.logout(activity, CertificateType.ETEMAD);
        answerBiometricPrompt();
        await(() -> !pdf.errors.isEmpty());
    }

    @Test
    public void anExpiredCertificateIsNoLongerAnEnrollment() throws Exception {
        for (CertificateType type : new CertificateType[]{CertificateType.NAMAD, CertificateType.ETEMAD}) {
            X509Certificate issued = enroll(activity, authority, type);
            // the same certificate as issued a year earlier, now past its end
            Date start = new Date(System.currentTimeMillis() - 2 * YEAR_MILLIS);
            X509CertificateHolder expired = new JcaX509v3CertificateBuilder(issued.getIssuerX500Principal(),
                    issued.getSerialNumber(), start, new Date(start.getTime() + YEAR_MILLIS),
                    issued.getSubjectX500Principal(), issued.getPublicKey())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(
                            KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()));
            // Importing the copy over the issued certificate must make isEnroll false for that
            // type.
            CertificateProviderFactory.create(type).keyStoreManager
                    .importCertificate(Base64.getEncoder().encodeToString(expired.getEncoded()));

            assertFalse(FaceetEIDSDK.isEnroll(activity, type));
        }
    }

    @Test
    public void anErrorPageThatIsNotJsonComesBackAsTheResponse() throws Exception {
        // try-with-resources closes the gateway after both bodies are tried.
        try (BadGateway gateway = new BadGateway()) {
            MelliCardRepository.init(gateway.url(), "api-key", "127.0.0.1",
                    "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", "commission", "ISSUE_SMART_TRUST_CERTIFICATE", null);
            for (String body : new String[]{BadGateway.PAGE, ""}) {
                gateway.page = body;
                // Both an HTML error page and an empty body must come back as a response with code
                // 502, not as a failure to parse.
                assertEquals(502, MelliCardRepository.getInstance().api.issueCertificate(
                        new IssueCertificateRequestDto(NATIONAL_CODE, "token", "csr", CertificateType.ETEMAD)).blockingFirst().code());
            }
        }
    }

    @Test
    public void nationalCodeCheckDigitIsEnforced() throws Exception {
        // Two ten-digit codes and one eight-digit code, each expected to fail the national code
        // check and throw before any activity starts.
        for (String code : new String[]{"0013542418", "1111111111", "00135424"}) {
            try {
                FaceetEIDSDK.authenticate(activity, "token", code, null);
                fail(code);
            } catch (MelliCodeIsNotValidException expected) {
            }
        }
        FaceetEIDSDK.authenticate(activity, "token", NATIONAL_CODE, null);
        // The valid code starts an activity for result with AUTHENTICATION_REQUEST_CODE.
        assertEquals(FaceetEIDSDK.AUTHENTICATION_REQUEST_CODE,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    private static void failOnceThenAnswer() {
        // Idle so the prompt is open, fail it once, then approve it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        answerBiometricPrompt();
    }

    private static void assertVerifies(CMSSignedData cms, X509Certificate certificate) throws Exception {
        // Only the first signer is checked; every signature this SDK makes here is expected to
        // have one.
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
    }

    private static String pdf(boolean docMdpLocked) throws Exception {
        // A one-page document is saved to memory and returned as base64, the form signPdf takes.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.addPage(new PDPage());
            if (docMdpLocked) {
                COSDictionary params = new COSDictionary();
                // When docMdpLocked is set, a DocMDP reference with P 1 is put in the catalog's
                // Perms dictionary.
                params.setInt(COSName.P, 1);
                COSDictionary reference = new COSDictionary();
                reference.setItem(COSName.TRANSFORM_METHOD, COSName.DOCMDP);
                reference.setItem(COSName.TRANSFORM_PARAMS, params);
                COSArray references = new COSArray();
                references.add(reference);
                COSDictionary signature = new COSDictionary();
                signature.setItem(COSName.REFERENCE, references);
                COSDictionary perms = new COSDictionary();
                perms.setItem(COSName.DOCMDP, signature);
                document.getDocumentCatalog().getCOSObject().setItem(COSName.PERMS, perms);
            }
            document.save(out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
    }

    /**
     * Records each callback for the test to poll: the text result, the key-expired exception, and
     * lists of PKI and biometric errors.
     */
    private static final class TextListener implements SignListener {
        SignResult result;
        KeyExpiredException keyExpired;
        final List<PKIException> errors = new ArrayList<>();
        final List<BiometricException> biometricErrors = new ArrayList<>();

        @Override
        public void onSignedText(SignResult result) {
            this.result = result;
        }

        @Override
        public void onError(PKIException e) {
            errors.add(e);
        }

        @Override
        public void onBiometricError(BiometricException e) {
            biometricErrors.add(e);
        }

        @Override
        public void onKeyExpired(KeyExpiredException e) {
            keyExpired = e;
        }
    }

    /**
     * Collects onNext statuses, completed lists and PKI errors. Biometric and key-expired
     * callbacks are ignored, because no PDF test waits on them.
     */
    private static final class PdfListener implements SignPdfListener {
        final List<String> next = new ArrayList<>();
        final List<List<String>> completed = new ArrayList<>();
        final List<PKIException> errors = new ArrayList<>();

        @Override
        public void onComplete(List<String> result) {
            completed.add(result);
        }

        @Override
        public void onNext(String status) {
            next.add(status);
        }

        @Override
        public void onError(PKIException e) {
            errors.add(e);
        }

        @Override
        public void onBiometricError(BiometricException e) {
        }

        @Override
        public void onKeyExpired(KeyExpiredException e) {
        }
    }
}
