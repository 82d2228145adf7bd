/*
 * The example: a host app, run under Robolectric, that calls the SDK's public entry points with what stubs/
 * provides (the backend on loopback, the key store, the TensorFlow Lite stand-in) and prints what comes back.
 * Run: mvn -B test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ixnolin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import com.ixnolin.faceet.app.FaceetSDK;
import com.ixnolin.faceet.app.activities.AuthenticationActivity;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.faceet.eid.app.activities.EIDAuthenticateActivity;
import com.ixnolin.faceet.eid.app.activities.EIDEnrollActivity;
import com.ixnolin.faceet.eid.business.models.EtemadInformationDto;
import com.ixnolin.faceet.eid.sdk.FaceetEIDSDK;
import com.ixnolin.stub.CardScanEndpoint;
import com.ixnolin.stub.EncryptionServerKey;
import com.ixnolin.stub.LivenessEndpoints;
import com.ixnolin.stub.StubServer;
import com.lorrilin.liveness.LicenseValidator;
import com.lorrilin.liveness.LivenessAnalyzer;
import com.lorrilin.liveness.LivenessDriver;
import com.lorvelix.utils.UtilsPackage;
import com.lorvelix.utils.checkVpnStatus.CheckVpnStatusModule;
import com.lorvelix.utils.credentials.CredentialModule;
import com.lorvelix.utils.deviceCheck.DeviceCheckModule;
import com.lorvelix.utils.encryptionModule.ECCUtil;
import com.lorvelix.utils.encryptionModule.EncryptionModule;
import com.lorvelix.utils.recorder.RecorderModule;
import com.orhanobut.hawk.Hawk;
import com.telvotec.enrollment.StorageManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/**
 * Runs under Robolectric's runner, and each test method is its own example with its own setup.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** Job 9: scans a 500x300 card image (the number drawn as the card stand-in model reads it) for its number. */
    @org.junit.Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void cardScanner() throws InterruptedException {
        // The digits are drawn as bars, not characters: one bar per digit.
        String digits = "6037991155300076";
        android.graphics.Bitmap card = android.graphics.Bitmap.createBitmap(500, 300, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(card);
        canvas.drawColor(android.graphics.Color.rgb(20, 40, 90));
        android.graphics.Paint paint = new android.graphics.Paint();
        for (int i = 0; i < digits.length(); i++) {
            // The gray level is 255*(0.55+0.05*d). For digit 0 that is 140.25, rounded to 140; for
            // 6 it is 216.75, rounded to 217; for 9 it is 255.
            int level = Math.round(255 * (0.55f + 0.05f * (digits.charAt(i) - '0')));
            paint.setColor(android.graphics.Color.rgb(level, level, level));
            // Bars are 14 px wide on a 26 px pitch from x=40, spanning y 170 to 210; the sixteenth
            // bar ends at x=444, inside the 500 px width.
            canvas.drawRect(40 + 26 * i, 170, 54 + 26 * i, 210, paint);
        }
        // scan answers through a callback, so a latch tells when it has answered.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // Two six-digit prefixes are passed; the first is the same as the first six drawn digits.
        new com.ixnolin.cardscanner.CardScannerUnit.Builder(org.robolectric.RuntimeEnvironment.getApplication())
                .banksIIN(new String[]{"603799", "610433"})
                .build()
                .scan(card, (cardNumber, recognitions) -> {
                    System.out.println("card scanner: number '" + cardNumber + "', recognitions " + recognitions);
                    done.countDown();
                });
        // The loop allows up to 1000 rounds of a 10 ms sleep plus a main-looper idle, about 10
        // seconds, and stops as soon as the callback counts down.
        for (int i = 0; i < 1000 && done.getCount() > 0; i++) {
            Thread.sleep(10);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        org.junit.Assert.assertEquals("card scanner answered", 0, done.getCount());
    }

    /** Jobs 11-15: the React Native host registers UtilsPackage and calls each module as JS would. */
    @Test
    public void reactNativeModules() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactHost host = new ReactHost(activity);
        UtilsPackage utils = new UtilsPackage();
        // The generated key is cleared and the provider registered as "SC" removed, so the
        // encryption module starts from no key in this run.
        ECCUtil._generatedKey = null;
        Security.removeProvider("SC");

        EncryptionModule encryption = host.module(utils, "EncryptionModule");
        // ReactHost.call invokes the method with a promise and returns what it resolved; value is
        // cast because getPublicKey resolves a string.
        String clientKey = (String) ReactHost.call(encryption::getPublicKey).value;
        String sealed = (String) ReactHost.call(p -> encryption.encrypt("0012345678", p)).value;
        System.out.println("EncryptionModule.getPublicKey: " + clientKey);
        // The server side decrypts with the client's public key, showing that encrypt sealed the
        // text for that key.
        System.out.println("EncryptionModule.encrypt, read by the server: " + EncryptionServerKey.decrypt(clientKey, sealed));
        // The reply is sealed for the same client key, so the module's decrypt should give back
        // the JSON text.
        String reply = EncryptionServerKey.encrypt(clientKey, "{\"status\": \"verified\"}");
        System.out.println("EncryptionModule.decrypt of the server's reply: " + ReactHost.call(p -> encryption.decrypt(reply, p)));

        CheckVpnStatusModule vpn = host.module(utils, "CheckVpnStatusModule");
        System.out.println("CheckVpnStatusModule.checkVpnStatus: " + ReactHost.call(vpn::checkVpnStatus));

        CredentialModule credential = host.module(utils, "CredentialModule");
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // The promise stays pending while the credential screen is open; it settles only when
        // onActivityResult delivers request 101.
        ReactHost.Result confirmed = ReactHost.call(credential::checkDeviceCredentials);
        System.out.println("CredentialModule started request " + shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The 101 here must equal the request code printed on the line above, or the module would
        // not match the result.
        host.onActivityResult(activity, 101, Activity.RESULT_OK, null);
        System.out.println("CredentialModule.checkDeviceCredentials: " + confirmed);

        DeviceCheckModule device = host.module(utils, "DeviceCheckModule");
        // Commands are cleared before and after so the fake mount output reaches only the checks
        // in between.
        ReactHost.clearCommands();
        // The "mount" command's output lists /system as read-only (ro), the case checkSU and
        // writablePath examine.
        ReactHost.command("mount", "echo '/dev/block/dm-1 on /system type ext4 (ro,seclabel,relatime)'");
        System.out.println("DeviceCheckModule.checkSU: " + ReactHost.call(device::checkSU));
        // Module lists are passed as list(...) output, a Base64 string of comma-joined items, not
        // as arrays.
        System.out.println("DeviceCheckModule.checkBuildFingerprint: " + ReactHost.call(p -> device.checkBuildFingerprint(list("test-keys"), p)));
        System.out.println("DeviceCheckModule.writablePath: " + ReactHost.call(p -> device.writablePath(list("/system"), p)));
        System.out.println("DeviceCheckModule.dangerousPackages: " + ReactHost.call(p -> device.dangerousPackages(list("com.topjohnwu.magisk"), p)));
        System.out.println("DeviceCheckModule.dangerousFiles: " + ReactHost.call(p -> device.dangerousFiles(list("/system/xbin/su", "/sbin/su"), p)));
        ReactHost.clearCommands();

        RecorderModule recorder = host.module(utils, "RecorderModule");
        System.out.println("RecorderModule.start: " + ReactHost.call(p -> recorder.start("example", p)));
        // the microphone's part: the recorded file
        Files.write(new File(activity.getCacheDir(), "example.aac").toPath(), "ftypM4A audio".getBytes(StandardCharsets.UTF_8));
        // The amplitude and stop are read after the recorded file exists in the cache directory
        // under the name passed to start.
        System.out.println("RecorderModule.getAmplitude: " + ReactHost.call(recorder::getAmplitude));
        System.out.println("RecorderModule.stop: " + ReactHost.call(recorder::stop));
    }

    /**
     * Joins the items with commas and encodes them as UTF-8 Base64; for example,
     * list("/system/xbin/su", "/sbin/su") encodes "/system/xbin/su,/sbin/su".
     */
    private static String list(String... items) {
        return Base64.getEncoder().encodeToString(String.join(",", items).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Jobs 1-2 behind the licence check: the liveness engine on drawn camera frames (a face coming closer through
     * the 3D zones), then the liveness request to the stub backend.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void liveness() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = new StubServer();
        LivenessEndpoints endpoints = LivenessEndpoints.mount(server);
        try {
            // The driver is reset before the licence is made, so this test's capture does not see
            // an earlier one's state.
            LivenessDriver.reset(app);
            String licence = LivenessDriver.licence(server.url());
            System.out.println("liveness: licence accepted by LicenseValidator: " + LicenseValidator.isValid(licence));
            LivenessAnalyzer analyzer = new LivenessAnalyzer(app, Mode.MODE_3D);
            // Frames are captured in 3D mode before analyze is called; the stage printed next
            // shows where capture ended.
            LivenessDriver.capture(analyzer);
            System.out.println("liveness: capture stage " + analyzer.phaseLiveData.getValue());
            LivenessDriver.Outcome outcome = new LivenessDriver.Outcome();
            // The Configuration carries the national code, the licence and "AUTHENTICATION";
            // errors go to outcome.onError so outcome.done is reached either way.
            LivenessDriver.viewModel(app, Mode.MODE_3D, outcome)
                    .analyze(new Configuration("0012345678", licence, null, "AUTHENTICATION"), outcome::onError);
            LivenessDriver.await(() -> outcome.done);
            // The result may be null after an error, so both its result and its token are guarded
            // before printing.
            System.out.println("liveness: result " + (outcome.result == null ? null : outcome.result.getResult())
                    + ", token " + (outcome.result == null ? null : outcome.result.getToken())
                    + ", local failures " + outcome.failures + ", error " + outcome.error
                    + ", server's token for the national code " + endpoints.livenessToken("0012345678"));
        } finally {
            server.stop();
        }
    }


    /**
     * Jobs 1 and 2: FaceetSDK.start by picture and by national code and card serial. The licence is readable and
     * points at the stub server, but no one here holds the issuer's key: the licence check refuses it and
     * AuthenticationActivity answers RESULT_CANCELED with the error code.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void faceetAuthentication() throws Exception {
        StubServer server = new StubServer();
        try {
            // The licence is the Base64 JSON payload, then a dot and a second part; the payload
            // points apiUrl at this server.
            String payload = "{\"apiKey\":\"example\",\"apiUrl\":\"" + server.url() + "\",\"domain\":\"127.0.0.1\",\"pin\":\"sha256/none\"}";
            String licence = Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".bm90LXNpZ25lZA==";
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Bitmap customerImage = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888);
            customerImage.eraseColor(Color.LTGRAY);

            // Both forms start from the same host, and each start leaves one intent, consumed in
            // order by getNextStartedActivityForResult.
            for (String form : new String[]{"by picture", "by national code and card serial"}) {
                if (form.equals("by picture"))
                    FaceetSDK.start(host, "0012345679", customerImage, licence, "commission-token", null);
                else
                    FaceetSDK.start(host, "0012345679", "0J12345678", licence, "commission-token", null);
                // run the activity the host was asked to start, as Android would, and print its result
                ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
                // setup runs the activity's creation, including its licence check, and the result
                // is read straight after, so it is whatever the activity set while being created.
                ShadowActivity shadow = shadowOf(Robolectric.buildActivity(AuthenticationActivity.class, started.intent).setup().get());
                Intent result = shadow.getResultIntent();
                System.out.println("FaceetSDK.start " + form + ": started " + started.intent.getComponent().getShortClassName()
                        + " for request " + started.requestCode + "; result " + (shadow.getResultCode() == Activity.RESULT_OK
                        ? "OK, IS_AUTHENTICATED=" + result.getBooleanExtra(AuthenticationActivity.IS_AUTHENTICATED, false)
                        + ", AUTHENTICATION_REFERENCE_TOKEN=" + result.getStringExtra(AuthenticationActivity.AUTHENTICATION_REFERENCE_TOKEN)
                        : "CANCELED, ERROR_CODE=" + result.getStringExtra(AuthenticationActivity.ERROR_CODE)
                        + ", ERROR_MESSAGE=" + result.getStringExtra(AuthenticationActivity.ERROR_MESSAGE)));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Jobs 3-5 start: FaceetEIDSDK.enroll and authenticate, called from a host activity with a secure lock screen,
     * start the eID screens on their graphs, pointed by the licence at the stub backend (card scan).
     */
    @Test
    public void eidEnrollStart() throws Exception {
        StubServer server = new StubServer();
        CardScanEndpoint.mount(server);
        try {
            String licence = EidScreens.licence(server.url());
            ShadowBuild.setTags("release-keys");
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            shadowOf(host.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);

            // The DTO holds only a phone number and a national code; enroll only records the
            // started intent read on the next line.
            FaceetEIDSDK.enroll(host, licence, new EtemadInformationDto(null, null, null, null, "09121234567", "0499370899"),
                    "09121234567", false);
            Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
            EIDEnrollActivity enroll = Robolectric.buildActivity(EIDEnrollActivity.class, intent).setup().get();
            // certificateType and serviceType are read from the built activity, showing what it
            // took from the intent.
            System.out.println("eid enroll: " + intent.getComponent().getShortClassName() + " for " + enroll.certificateType
                    + " (" + enroll.serviceType + "), first screen " + screen(enroll));

            FaceetEIDSDK.authenticate(host, licence, "0499370899", null);
            intent = shadowOf(host).getNextStartedActivityForResult().intent;
            EIDAuthenticateActivity authenticate = Robolectric.buildActivity(EIDAuthenticateActivity.class, intent).setup().get();
            System.out.println("eid authenticate: " + intent.getComponent().getShortClassName() + " ("
                    + authenticate.serviceType + "), first screen " + screen(authenticate));
        } finally {
            server.stop();
            // Hawk and the storage singleton are cleared so later tests start with no enrollment.
            Hawk.destroy();
            StorageManager.instance = null;
        }
    }

    /**
     * Returns the resource entry name of the navigation graph's current destination, the first
     * screen when called right after setup.
     */
    private static String screen(Activity activity) {
        return activity.getResources().getResourceEntryName(EidScreens.navController(activity).getCurrentDestination().getId());
    }

    /** eID jobs 6-8: the enrolled state, isEnroll, getUser, getCertificate, sign, signPdf, logout. */
    @org.junit.Test
    public void eidSigning() throws Exception {
        // Delegates to EidSigningExample.run.
        EidSigningExample.run();
    }

    /** Job 10: FaceetModule through the React Native host: the enrollment state, the key, the enroll and authenticate starts. */
    @Test
    @org.robolectric.annotation.Config(shadows = ReactHost.ShadowArguments.class)
    public void faceetModule() throws Exception {
        // The same reset as the EidEnrollment constructor, so isEnroll and getUser below see no
        // enrollment.
        com.ixnolin.stub.keystore.AndroidKeyStoreProvider.install();
        StorageManager.instance = null;
        if (Hawk.isBuilt()) Hawk.destroy();
        ShadowBuild.setTags("release-keys");
        androidx.fragment.app.FragmentActivity activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ReactHost host = new ReactHost(activity);
        // The module is found by name among those UtilsPackage creates for this host.
        com.lorvelix.utils.faceet.FaceetModule faceet = host.module(new UtilsPackage(), "FaceetModule");
        // These four calls run before any enrollment, so they print the not-enrolled answers.
        System.out.println("FaceetModule.isEnroll(ETEMAD): " + ReactHost.call(p -> faceet.isEnroll("ETEMAD", p)));
        System.out.println("FaceetModule.getUser: " + ReactHost.call(faceet::getUser));
        System.out.println("FaceetModule.getPublicKey: " + ReactHost.call(faceet::getPublicKey));
        System.out.println("FaceetModule.sign: " + ReactHost.call(p -> faceet.sign("text", "Ali Rezaei", "ETEMAD", p)));

        String user = "{\"phoneNumber\": \"09121234567\", \"nationalCode\": \"0012345679\"}";
        System.out.println("FaceetModule.enroll: " + ReactHost.call(p -> faceet.enroll("fa", "licence", "ETEMAD", user, "09121234567", false, p)));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("FaceetModule.enroll started " + started.intent.getComponent().getShortClassName());
        // The answer reuses the started request code, so the module matches it to its enroll call.
        host.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, new Intent().putExtra("IS_ENROLLED", true));
        System.out.println("FaceetModule.authenticate: " + ReactHost.call(p -> faceet.authenticate("fa", "licence", "0012345679", p)));
        started = shadowOf(activity).getNextStartedActivityForResult();
        host.onActivityResult(activity, started.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("IS_AUTHENTICATED", true).putExtra("AUTHENTICATION_REFERENCE_TOKEN", "token"));
        // host.emitted holds the events the module sent to JS during enroll and authenticate.
        System.out.println("FaceetModule events: " + host.emitted);
        // Hawk and the storage singleton are cleared so later tests start with no enrollment.
        Hawk.destroy();
        StorageManager.instance = null;
    }

    /**
     * eID jobs 3-5, authentication: the card read by the backend, face recognition started with its national code
     * and serial; AuthenticationActivity's refusal of the licence, then its authenticated answer, end the screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eidAuthenticate() throws Exception {
        // Delegates to EidAuthenticateExample.run.
        EidAuthenticateExample.run();
    }

    /** eID jobs 3-4: an Etemad enrollment from FaceetEIDSDK.enroll through the user information step to IS_ENROLLED. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eidEnrollment() throws Exception {
        // Delegates to EidEnrollment.run.
        EidEnrollment.run();
    }
}
