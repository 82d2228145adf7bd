/*
 * The eID part of the example host (ExampleHost.eidSigning): with the key store and the backend's certificate
 * authority from stubs/, it reaches the enrolled state the way the enrollment's last step does (biometric prompt,
 * key pair and CSR, the certificate issued for it, saveCertificate, the user's information stored), then calls
 * FaceetEIDSDK's isEnroll, getUser, getCertificate, sign, signPdf and logout and prints what comes back.
 */
package com.ixnolin.example;

import static com.ixnolin.example.EidEnrollment.answerBiometricPrompt;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.ixnolin.faceet.eid.business.exceptions.BiometricException;
import com.ixnolin.faceet.eid.business.exceptions.KeyExpiredException;
import com.ixnolin.faceet.eid.business.exceptions.PKIException;
import com.ixnolin.faceet.eid.business.models.CertificateType;
import com.ixnolin.faceet.eid.business.models.SignResult;
import com.ixnolin.faceet.eid.business.models.UserInformation;
import com.ixnolin.faceet.eid.business.models.network.IssueCertificateRequestDto;
import com.ixnolin.faceet.eid.business.models.network.IssueCertificateResponseDto;
import com.ixnolin.faceet.eid.sdk.FaceetEIDSDK;
import com.ixnolin.faceet.eid.sdk.SignListener;
import com.ixnolin.faceet.eid.sdk.SignPdfListener;
import com.ixnolin.stub.CertificateAuthority;
import com.ixnolin.stub.StubServer;
import com.ixnolin.stub.keystore.AndroidKeyStoreProvider;
import com.orhanobut.hawk.Hawk;
import com.telvotec.enrollment.CertificateInfo;
import com.telvotec.enrollment.CertificateProviderFactory;
import com.telvotec.enrollment.CertificateStore;
import com.telvotec.enrollment.MelliCardRepository;
import com.telvotec.enrollment.NamadPki;
import com.telvotec.enrollment.SignResultListener;
import com.telvotec.enrollment.SmartTrustPki;
import com.telvotec.enrollment.StorageManager;
import com.telvotec.enrollment.UserInfoProvider;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import retrofit2.Response;

/**
 * Its helpers are public and static, so the same enrollment, reset, polling and PDF building can
 * be reused outside run.
 */
public final class EidSigningExample {

    /**
     * This one citizen is used for the CA's recorded token, the CSR, the stored user information
     * and, except for NAMAD, the certificate serial.
     */
    public static final String NATIONAL_CODE = "0013542419";

    private EidSigningExample() {
    }

    static void run() throws Exception {
        // Installed before enroll creates any key pair, so keys are made in the stub key store.
        AndroidKeyStoreProvider.install();
        StubServer server = new StubServer();
        try {
            // mount registers the CA's endpoints on this server and returns the authority, so the
            // url given to the repository next reaches it.
            CertificateAuthority authority = new CertificateAuthority().mount(server);
            MelliCardRepository.init(server.url(), "api-key", "127.0.0.1",
                    "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=", "commission", "ISSUE_SMART_TRUST_CERTIFICATE", null);
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // PDFBox-Android needs its resource loader initialised before documents are built by
            // pdf() or signed by signPdf.
            PDFBoxResourceLoader.init(activity);

            // Enrolling first gives isEnroll, getUser and getCertificate a stored certificate and
            // stored user information to report.
            enroll(activity, authority, CertificateType.ETEMAD);
            System.out.println("eID isEnroll(ETEMAD): " + FaceetEIDSDK.isEnroll(activity, CertificateType.ETEMAD));
            // Newlines are flattened so the user prints on a single line.
            System.out.println("eID getUser: " + FaceetEIDSDK.getUser(activity).toString().replace('\n', ' '));
            X509Certificate certificate = (X509Certificate) FaceetEIDSDK.getCertificate(activity, CertificateType.ETEMAD);
            System.out.println("eID getCertificate: subject " + certificate.getSubjectX500Principal()
                    + ", issuer " + certificate.getIssuerX500Principal());

            // A one-slot array acts as a holder the anonymous listener can write to, because it
            // may capture only effectively final locals; await polls it.
            SignResult[] signed = new SignResult[1];
            FaceetEIDSDK.sign(activity, "I agree to the contract", CertificateType.ETEMAD, new SignListener() {
                public void onSignedText(SignResult result) { signed[0] = result; }
                public void onError(PKIException e) { System.out.println("eID sign error: " + e.getCause()); }
                public void onBiometricError(BiometricException e) { System.out.println("eID sign: " + e.getMessage()); }
                public void onKeyExpired(KeyExpiredException e) { System.out.println("eID sign: key expired"); }
            });
            // sign waits on the biometric prompt. If only an error callback fires, signed[0] stays
            // null and await fails with "no answer in time".
            answerBiometricPrompt();
            await(() -> signed[0] != null);
            String text = signed[0].getSignedTextWithNationalCode();
            // substring assumes the text has at least 20 characters, otherwise it throws.
            System.out.println("eID sign: CMS of " + signed[0].getSignedText().length() + " base64 chars, ends "
                    + text.substring(text.length() - 20));

            // Both onComplete and onError set done, so await ends on either outcome. A biometric
            // or key-expired callback leaves it false and ends in await's assertion.
            boolean[] done = new boolean[1];
            // Two identical one-page PDFs are sent, each as base64; onNext reports each signed one
            // and onComplete reports them all.
            FaceetEIDSDK.signPdf(activity, Arrays.asList(pdf(), pdf()), CertificateType.ETEMAD, new SignPdfListener() {
                public void onComplete(List<String> result) {
                    System.out.println("eID signPdf onComplete: " + result.size() + " signed PDFs");
                    done[0] = true;
                }
                public void onNext(String pdf) { System.out.println("eID signPdf onNext: " + pdf.length() + " base64 chars"); }
                public void onError(PKIException e) { System.out.println("eID signPdf error: " + e.getCause()); done[0] = true; }
                public void onBiometricError(BiometricException e) { System.out.println("eID signPdf: " + e.getMessage()); }
                public void onKeyExpired(KeyExpiredException e) { System.out.println("eID signPdf: key expired"); }
            });
            answerBiometricPrompt();
            await(() -> done[0]);

            FaceetEIDSDK.logout(activity, CertificateType.ETEMAD);
            System.out.println("eID after logout, isEnroll(ETEMAD): " + FaceetEIDSDK.isEnroll(activity, CertificateType.ETEMAD));
        } finally {
            server.stop();
        }
    }

    /** Resets the process-wide state an enrollment leaves (key store, PKI instances, Hawk, the session, the prompt). */
    public static void resetEnrolledState() {
        AndroidKeyStoreProvider.install();
        SmartTrustPki.instance = null;
        NamadPki.instance = null;
        StorageManager.instance = null;
        UserInfoProvider.userInfo = null;
        if (Hawk.isBuilt()) Hawk.destroy();
        ShadowBiometricPrompt.reset();
    }

    /**
     * The enrollment's last step, with the authentication reference token face match would have issued: the
     * biometric prompt, the key pair and its CSR, the certificate the CA issues for it, saveCertificate, and the
     * user's information stored once the certificate is in the key store. Returns the issued certificate.
     */
    public static X509Certificate enroll(FragmentActivity activity, CertificateAuthority authority, CertificateType type) throws Exception {
        // The token depends on the type, e.g. "reference-token-ETEMAD". It is recorded for
        // NATIONAL_CODE so that issueCertificate below, sent with the same code and token, is
        // accepted.
        String token = "reference-token-" + type;
        authority.recordAuthenticationToken(NATIONAL_CODE, token);
        CertificateStore store = CertificateProviderFactory.create(type);
        // Lists collect what the listener reports, so the awaits below can end on a CSR, on a
        // saved certificate or on any error.
        List<String> csr = new ArrayList<>();
        List<PKIException> errors = new ArrayList<>();
        boolean[] stored = new boolean[1];
        store.listener = new SignResultListener() {
            public void onError(PKIException e) { errors.add(e); }
            public void onCertificateRequest(String request) { csr.add(request); }
            // User information is written only after the store reports the certificate saved, and
            // stored flags that the write is done.
            public void onCertificateSaved() {
                StorageManager.getInstance(activity);
                Hawk.put("USER_INFORMATION_KEY", new UserInformation(NATIONAL_CODE, "09121234567",
                        "Tehran, Azadi St.", "1234567890", UserInfoProvider.getInstance().uuid));
                stored[0] = true;
            }
        };
        // NAMAD takes a 16-digit serial; any other type takes the national code, so ETEMAD uses
        // "0013542419".
        String serial = type == CertificateType.NAMAD ? "1234567890123456" : NATIONAL_CODE;
        store.startBiometricSigning(activity,
                new CertificateInfo("Ali", "Rezaei", "Reza", "ali@example.com", serial, "09121234567", NATIONAL_CODE));
        answerBiometricPrompt();
        // The wait ends on a CSR or on an error; the assertion then fails with the errors list as
        // its message.
        await(() -> !csr.isEmpty() || !errors.isEmpty());
        assertTrue(errors.toString(), errors.isEmpty());
        // blockingFirst waits on the stub's answer, using the first CSR the store produced.
        Response<IssueCertificateResponseDto> response = MelliCardRepository.getInstance().api
                .issueCertificate(new IssueCertificateRequestDto(NATIONAL_CODE, token, csr.get(0), type))
                .blockingFirst();
        assertTrue(response.isSuccessful());
        String certificate = response.body().getCertificate();
        store.saveCertificate(certificate);
        // Waiting for stored makes sure the user information exists before the caller reads it.
        await(() -> stored[0] || !errors.isEmpty());
        assertTrue(errors.toString(), errors.isEmpty());
        // The certificate text from the CA is parsed again here, so the caller gets it without
        // reading the store.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Up to 1000 rounds of a 10 ms sleep plus an idle of the main looper, so roughly 10 s at most.
     * Idling runs callbacks posted to the main thread. The condition is checked before each round,
     * so a condition that is already true returns at once, and it is checked again after the loop.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }

    /**
     * An empty one-page document, saved and base64 encoded; both resources are closed on return or
     * on failure.
     */
    public static String pdf() throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.addPage(new PDPage());
            document.save(out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
    }
}
