/*
 * The eID enrollment's host part (ExampleHost.eidEnrollment and the enrollment tests): the backend stand-ins on
 * one server (certificate authority, registration, liveness and face match, whose tokens reach the first two),
 * a licence pointing at it, the session as the card, ticket and signature steps leave it, AuthenticationActivity's
 * answer (the match token of the configuration it was started with, got as the Faceet screens behind the licence
 * check get it), and the user's part of the user information screen (picking items, typing, the biometric prompt).
 */
package com.ixnolin.example;

import static com.ixnolin.example.EidScreens.currentFragment;
import static com.ixnolin.example.EidScreens.navController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import com.ixnolin.faceet.app.view_models.AuthenticationViewModel;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.core.business.models.DataWrapper;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.faceet.core.business.models.Result;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDEnrollActivity;
import com.ixnolin.faceet.eid.app.custom_views.InputTextView;
import com.ixnolin.faceet.eid.app.fragments.FaceRecognitionFragment;
import com.ixnolin.faceet.eid.app.fragments.ItemSelectorFragment;
import com.ixnolin.faceet.eid.app.fragments.UserInformationFragment;
import com.ixnolin.faceet.eid.business.models.CertificateType;
import com.ixnolin.faceet.eid.business.models.EtemadInformationDto;
import com.ixnolin.faceet.eid.sdk.FaceetEIDSDK;
import com.ixnolin.stub.CertificateAuthority;
import com.ixnolin.stub.Citizens;
import com.ixnolin.stub.LivenessEndpoints;
import com.ixnolin.stub.MatchEndpoints;
import com.ixnolin.stub.RegisterEndpoints;
import com.ixnolin.stub.StubServer;
import com.ixnolin.stub.keystore.AndroidKeyStoreProvider;
import com.lorrilin.liveness.LivenessAnalyzer;
import com.lorrilin.liveness.LivenessDriver;
import com.lorrilin.liveness.ResourceState;
import com.orhanobut.hawk.Hawk;
import com.telvotec.enrollment.ApiRepository;
import com.telvotec.enrollment.CacheHolder;
import com.telvotec.enrollment.NamadPki;
import com.telvotec.enrollment.PersonName;
import com.telvotec.enrollment.ResultState;
import com.telvotec.enrollment.SignatureHolder;
import com.telvotec.enrollment.SmartTrustPki;
import com.telvotec.enrollment.StorageManager;
import com.telvotec.enrollment.UserInfoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Holds one enrollment's host side for run() and the enrollment tests. The constructor must come
 * first, then FaceetEIDSDK.enroll on host, then toUserInformation, fill, the send button,
 * answerBiometricPrompt, and finally stop() in a finally block. The fields are public so tests can
 * reach the server, the registered customers and the host activity.
 */
public final class EidEnrollment {
    /**
     * NATIONAL_CODE goes into the enroll call and into the PersonName posted in toUserInformation.
     * toUserInformation asserts it comes back as the face-recognition configuration's ssn, and
     * run() uses it to look up the registered customer.
     */
    public static final String NATIONAL_CODE = "0012345679";
    public static final String SERIAL = "0J12345678";
    public static final String MOBILE = "09121234567";
    public static final String LANDLINE = "02188776655";
    public static final String POSTAL_CODE = "1419963111";

    /**
     * This is the Robolectric application; LivenessDriver.reset and the analyzer and view model in
     * matchToken all use it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final StubServer server;
    public final CertificateAuthority authority;
    public final RegisterEndpoints register;
    public final String licence;
    public final Activity host;

    /** Resets the process-wide state (key store, Hawk, the session), starts the stand-ins and the host activity. */
    public EidEnrollment() throws Exception {
        AndroidKeyStoreProvider.install();
        LivenessDriver.reset(app);
        // The static instances are nulled so that their next use builds fresh ones; otherwise a
        // session left by an earlier test (person name, storage) would carry into this one.
        SmartTrustPki.instance = null;
        NamadPki.instance = null;
        StorageManager.instance = null;
        UserInfoProvider.userInfo = null;
        ApiRepository.instance = null;
        // CacheHolder is reached through getInstance rather than a nullable field, so its cache is
        // emptied in place.
        CacheHolder.getInstance().cache.evictAll();
        // Hawk.destroy is guarded by isBuilt, so the reset also works on the first test, before
        // anything has built Hawk.
        if (Hawk.isBuilt()) Hawk.destroy();
        ShadowBiometricPrompt.reset();
        // Every eID start in these examples sets the same release-keys build tags before the SDK
        // is called.
        ShadowBuild.setTags("release-keys");
        server = new StubServer();
        // One Citizens set is shared by the registration and match endpoints, so both answer for
        // the same people.
        Citizens citizens = Citizens.load();
        authority = new CertificateAuthority().mount(server);
        register = RegisterEndpoints.mount(server, citizens);
        // Liveness and match are mounted on the same server. Each authentication token the match
        // endpoints issue is handed to both the authority and the registration, so authority and
        // register must exist before this line. This is how the token matchToken returns is one
        // they later know.
        MatchEndpoints.mount(server, LivenessEndpoints.mount(server), citizens)
                .onAuthenticationToken(authority::recordAuthenticationToken)
                .onAuthenticationToken(register::recordAuthenticationToken);
        // The licence is built from server.url(), so the server has to be created before this
        // line.
        licence = LivenessDriver.licence(server.url());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The enrollment is started from a host with a secure lock screen, as in eidEnrollStart
        // and faceetModule.
        shadowOf(host.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    /** Stops the stand-ins and leaves no enrollment behind (Hawk, the key store) for the next test. */
    public void stop() {
        // The server stops first. Then Hawk, the storage singleton and the key store provider are
        // reset, so a later EidEnrollment or isEnroll sees no enrollment from this one.
        server.stop();
        if (Hawk.isBuilt()) Hawk.destroy();
        StorageManager.instance = null;
        AndroidKeyStoreProvider.install();
    }

    /** ExampleHost.eidEnrollment: an Etemad enrollment from FaceetEIDSDK.enroll to IS_ENROLLED. */
    static void run() throws Exception {
        EidEnrollment flow = new EidEnrollment();
        try {
            // The Etemad DTO carries only the email, mobile and national code; enroll only records
            // a started intent on host, which toUserInformation then consumes.
            FaceetEIDSDK.enroll(flow.host, flow.licence, new EtemadInformationDto(null, null, "ali@example.com", null,
                    MOBILE, NATIONAL_CODE), MOBILE, false);
            EIDEnrollActivity activity = flow.toUserInformation();
            // The first and last names arrive asynchronously from the customer-info request, so
            // this polls until the first name is filled.
            waitFor(() -> !form(activity).firstNameInput.getText().isEmpty());
            System.out.println("eID enrollment: names from customer-info: " + form(activity).firstNameInput.getText()
                    + " " + form(activity).lastNameInput.getText());
            UserInformationFragment form = flow.fill(activity, "تهران", "شمیرانات", POSTAL_CODE);
            System.out.println("eID enrollment: " + form.provinceInput.getText() + " / " + form.cityInput.getText()
                    + ", postal code " + POSTAL_CODE + " -> " + form.addressInput.getText());
            // Sending opens the biometric prompt, and nothing finishes until answerBiometricPrompt
            // authenticates it.
            form.sendButton.performClick();
            answerBiometricPrompt();
            // The activity finishes once the enrollment requests have completed, so the result
            // code and the IS_ENROLLED extra are read only after this wait.
            waitFor(activity::isFinishing);
            System.out.println("eID enrollment result: " + shadowOf(activity).getResultCode() + ", IS_ENROLLED="
                    + shadowOf(activity).getResultIntent().getBooleanExtra(EIDEnrollActivity.IS_ENROLLED, false)
                    + "; last screen " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
            System.out.println("eID isEnroll(ETEMAD): " + FaceetEIDSDK.isEnroll(flow.host, CertificateType.ETEMAD)
                    + ", getUser: " + FaceetEIDSDK.getUser(flow.host).toString().replace('\n', ' '));
            // The registration endpoints record what the form sent, so this prints the address the
            // postal-code lookup filled in.
            System.out.println("eID registered customer: " + flow.register.customer(NATIONAL_CODE).getAsJsonArray("customerRegisterAddresses"));
        } finally {
            flow.stop();
        }
    }

    /**
     * Takes the enrollment FaceetEIDSDK started to the user information screen: the session as the earlier steps
     * leave it, then face recognition answered as AuthenticationActivity would, with the match token.
     */
    public EIDEnrollActivity toUserInformation() throws Exception {
        // This consumes the intent FaceetEIDSDK.enroll started on host; the assertion fails if the
        // last started request was not the eID request code.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(FaceetEIDSDK.EID_REQUEST_CODE, started.requestCode);
        EIDEnrollActivity activity = Robolectric.buildActivity(EIDEnrollActivity.class, started.intent).setup().get();
        // The session is left as the card step would leave it, a ResultState with status 1 holding
        // the national code, the serial and a birth date.
        ApiRepository.getInstance().personNameResult.setValue(new ResultState(1, new PersonName(NATIONAL_CODE, SERIAL, "13690512"), null));
        // A 200x100 white bitmap is the signature the signature step would have stored in
        // SignatureHolder.
        Bitmap signature = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.WHITE);
        SignatureHolder.instance.bitmap = signature;
        // Navigation jumps straight to face recognition, skipping the card, ticket and signature
        // screens whose results were just posted.
        navController(activity).navigate(R.id.faceRecognitionFragment);
        idle();

        FaceRecognitionFragment face = (FaceRecognitionFragment) currentFragment(activity);
        face.requireView().findViewById(R.id.face_recognition_button).performClick();
        // The face button starts AuthenticationActivity for a result; its intent carries the
        // Configuration checked next.
        Intent authentication = shadowOf(activity).getNextStartedActivityForResult().intent;
        Configuration configuration = authentication.getParcelableExtra("CONFIGURATION");
        assertEquals(NATIONAL_CODE, configuration.getSsn());
        // The extras use literal keys and a real match token from matchToken, so the later
        // requests carry a token the backend recorded.
        shadowOf(activity).receiveResult(authentication, Activity.RESULT_OK, new Intent()
                .putExtra("IS_AUTHENTICATED", true).putExtra("AUTHENTICATION_REFERENCE_TOKEN", matchToken(configuration)));
        idle();
        // The assertion confirms the authenticated answer moved the flow on to the user
        // information screen.
        assertEquals(R.id.userInformationFragment, navController(activity).getCurrentDestination().getId());
        return activity;
    }

    /** What the Faceet screens behind the licence check do with the configuration: liveness, then the match. */
    private String matchToken(Configuration configuration) throws Exception {
        // Frames are captured into a 2D analyzer before analyze runs, as the Faceet screens do
        // before matching.
        LivenessAnalyzer analyzer = new LivenessAnalyzer(app, Mode.MODE_2D);
        LivenessDriver.capture(analyzer);
        AuthenticationViewModel viewModel = new AuthenticationViewModel(app, Mode.MODE_2D);
        // Errors are written into the same LiveData as results, so the await below also ends on
        // failure instead of waiting on LOADING.
        viewModel.analyze(configuration, error -> viewModel.result.setValue(DataWrapper.error(error)));
        LivenessDriver.await(() -> viewModel.result.getValue() != null && viewModel.result.getValue().getStatus() != ResourceState.LOADING);
        DataWrapper<Result> result = viewModel.result.getValue();
        // The message is the error text, so a failed match shows the backend's reason rather than
        // only the status mismatch.
        assertEquals(String.valueOf(result.getError()), ResourceState.SUCCESS, result.getStatus());
        return result.getResult().getToken();
    }

    /** Picks the address type, province and city, looks the postal code up and fills the rest of the form. */
    public UserInformationFragment fill(EIDEnrollActivity activity, String province, String city, String postalCode) throws Exception {
        // The province arrow becomes visible once provinces are loaded; picking before then would
        // find no items.
        waitFor(() -> form(activity).provinceArrow.getVisibility() == View.VISIBLE);
        pick(activity, form(activity).addressTypeInput, activity.getString(R.string.home));
        pick(activity, form(activity).provinceInput, province);
        // Cities load only after a province is chosen, so this waits again before the second pick.
        waitFor(() -> form(activity).cityArrow.getVisibility() == View.VISIBLE);
        pick(activity, form(activity).cityInput, city);
        // The form is fetched again after the picks, since each pick navigates to the selector and
        // back and the current fragment is looked up fresh each time.
        UserInformationFragment form = form(activity);
        assertEquals(province, form.provinceInput.getText());
        assertEquals(city, form.cityInput.getText());

        form.zipCodeInput.setText(postalCode);
        // The assertion checks that typing the postal code has enabled the inquiry button before
        // it is clicked.
        assertTrue(form.zipCodeInquiryButton.isEnabled());
        form.zipCodeInquiryButton.performClick();
        // The wait ends on either a filled address or a shown error, so a failed lookup returns
        // the form with an empty address instead of timing out.
        waitFor(() -> !form.addressInput.getText().isEmpty() || form.zipCodeInput.errorShown);
        form.marriageStatusSelector.check(R.id.single);
        form.landlineNumberInput.setText(LANDLINE);
        form.agreementCheckBox.setChecked(true);
        return form;
    }

    /**
     * The input is clicked to open ItemSelectorFragment, and its list is scanned for the first
     * entry whose toString equals item. That entry is clicked with a null view, position i and id
     * i. With duplicate labels only the first is chosen, and with no match the test fails.
     */
    private static void pick(EIDEnrollActivity activity, InputTextView input, String item) {
        input.performClick();
        idle();
        ItemSelectorFragment selector = (ItemSelectorFragment) currentFragment(activity);
        ListAdapter adapter = selector.itemsList.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(item)) {
                selector.itemsList.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail(item + " is not offered");
    }

    /**
     * The cast throws if the current screen is not the user information fragment, for example
     * while a selector is still shown.
     */
    public static UserInformationFragment form(EIDEnrollActivity activity) {
        return (UserInformationFragment) currentFragment(activity);
    }

    /**
     * The first idle lets the prompt be shown before it is answered; the second lets the success
     * callback run.
     */
    public static void answerBiometricPrompt() {
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
    }

    /**
     * Only tasks already due on the main looper run; delayed posts need waitFor.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The deadline is 20 seconds of real time. Each round advances the main looper 50 ms so
     * delayed posts run, checks the condition, then sleeps 20 ms so background threads progress.
     * That is at most 1000 rounds, after which an AssertionError is thrown.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
