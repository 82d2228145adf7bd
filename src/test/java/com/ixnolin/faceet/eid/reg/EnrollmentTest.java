package com.ixnolin.faceet.eid.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.JsonObject;
import com.ixnolin.faceet.app.view_models.AuthenticationViewModel;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.core.business.models.DataWrapper;
import com.ixnolin.faceet.core.business.models.Mode;
import com.ixnolin.faceet.core.business.models.Result;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDEnrollActivity;
import com.ixnolin.faceet.eid.app.activities.ProcessFinishedActivity;
import com.ixnolin.faceet.eid.app.custom_views.InputTextView;
import com.ixnolin.faceet.eid.app.fragments.FaceRecognitionFragment;
import com.ixnolin.faceet.eid.app.fragments.ItemSelectorFragment;
import com.ixnolin.faceet.eid.app.fragments.UserInformationFragment;
import com.ixnolin.faceet.eid.business.models.CertificateType;
import com.ixnolin.faceet.eid.business.models.EtemadInformationDto;
import com.ixnolin.faceet.eid.business.models.NamadInformationDto;
import com.ixnolin.faceet.eid.business.models.UserInformation;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Jobs 3 and 4 from the face recognition step to the end: FaceetEIDSDK.enroll starts the enrollment, the earlier
 * steps' session (the card's person, the signature) is in place, face recognition answers as AuthenticationActivity
 * would (a token the match stand-in issued), then the user information step: names from the stand-in, province,
 * city and address type picked, the postal code looked up, the form sent, the biometric prompt answered, the
 * customer registered, the certificate issued and imported, and the caller gets IS_ENROLLED.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnrollmentTest {
    private static final String NATIONAL_CODE = "0012345679";
    private static final String SERIAL = "0J12345678";
    private static final String MOBILE = "09121234567";
    private static final String LANDLINE = "02188776655";
    private static final String POSTAL_CODE = "1419963111";

    private Application app;
    private StubServer server;
    private CertificateAuthority authority;
    private RegisterEndpoints register;
    private String licence;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        LivenessDriver.reset(app);
        SmartTrustPki.instance = null;
        NamadPki.instance = null;
        StorageManager.instance = null;
        UserInfoProvider.userInfo = null;
        ApiRepository.instance = null;
        CacheHolder.getInstance().cache.evictAll();
        if (Hawk.isBuilt()) Hawk.destroy();
        ShadowBiometricPrompt.reset();
        ShadowBuild.setTags("release-keys");
        server = new StubServer();
        Citizens citizens = Citizens.load();
        authority = new CertificateAuthority().mount(server);
        register = RegisterEndpoints.mount(server, citizens);
        MatchEndpoints.mount(server, LivenessEndpoints.mount(server), citizens)
                .onAuthenticationToken(authority::recordAuthenticationToken)
                .onAuthenticationToken(register::recordAuthenticationToken);
        licence = LivenessDriver.licence(server.url());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void etemadEnrollmentEndsEnrolledWithWhatWasEntered() throws Exception {
        FaceetEIDSDK.enroll(host, licence, new EtemadInformationDto(null, null, "ali@example.com", null, MOBILE, NATIONAL_CODE), MOBILE, false);
        EIDEnrollActivity activity = toUserInformation();
        UserInformationFragment form = form(activity);
        waitFor(() -> "Ali".equals(form.firstNameInput.getText()));
        assertEquals("Rezaei", form.lastNameInput.getText());
        assertEquals("Hassan", form.fatherNameInput.getText());

        UserInformationFragment filled = fill(activity, "تهران", "شمیرانات", POSTAL_CODE);
        assertEquals("تهران، خیابان فتحی شقاقی، پلاک ۱۲", filled.addressInput.getText());
        assertFalse(filled.addressInput.editText.isEnabled());
        filled.sendButton.performClick();
        answerBiometricPrompt();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(EIDEnrollActivity.IS_ENROLLED, false));
        Intent finished = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProcessFinishedActivity.class.getName(), finished.getComponent().getClassName());
        assertNotNull(finished.getStringExtra("ARG_AUTHENTICATION_REFERENCE_TOKEN"));
        assertTrue(FaceetEIDSDK.isEnroll(host, CertificateType.ETEMAD));
        UserInformation user = FaceetEIDSDK.getUser(host);
        assertEquals(NATIONAL_CODE, user.getNationalCode());
        assertEquals(POSTAL_CODE, user.getPostalCode());
        assertEquals(LANDLINE, user.getPhoneNumber());
        assertEquals(UserInfoProvider.getInstance().uuid, user.getTraceId());

        JsonObject customer = register.customer(NATIONAL_CODE);
        assertEquals("Ali", customer.get("foreignName").getAsString());
        assertEquals(SERIAL, customer.get("cardSerial").getAsString());
        JsonObject address = customer.getAsJsonArray("customerRegisterAddresses").get(0).getAsJsonObject();
        assertEquals("802", address.get("cityCode").getAsString());
        assertEquals("8", address.get("stateCode").getAsString());
        assertEquals("HOME", address.get("addressType").getAsString());
    }

    @Test
    public void namadEnrollmentKeepsTheCallersNamesAndUsesTheNamadKey() throws Exception {
        FaceetEIDSDK.enroll(host, licence, new NamadInformationDto("علی", "رضایی", "حسن", "ali@example.com",
                "1234567890123456", null, MOBILE, NATIONAL_CODE), MOBILE);
        EIDEnrollActivity activity = toUserInformation();
        UserInformationFragment form = form(activity);
        assertEquals("علی", form.firstNameInput.getText());
        assertFalse(form.firstNameInput.editText.isEnabled());

        UserInformationFragment filled = fill(activity, "اصفهان", "کاشان", "8174673441");
        assertTrue(filled.addressInput.editText.isEnabled());
        filled.sendButton.performClick();
        answerBiometricPrompt();
        waitFor(activity::isFinishing);

        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(EIDEnrollActivity.IS_ENROLLED, false));
        assertTrue(FaceetEIDSDK.isEnroll(host, CertificateType.NAMAD));
        assertFalse(FaceetEIDSDK.isEnroll(host, CertificateType.ETEMAD));
        JsonObject customer = register.customer(NATIONAL_CODE);
        assertEquals("رضایی", customer.get("foreignLastName").getAsString());
        assertEquals("1234567890123456", customer.get("shahabCode").getAsString());
    }

    @Test
    public void aWrongPostalCodeOrAMissingFieldKeepsTheUserOnTheForm() throws Exception {
        FaceetEIDSDK.enroll(host, licence, new EtemadInformationDto(null, null, "ali@example.com", null, MOBILE, NATIONAL_CODE), MOBILE, false);
        EIDEnrollActivity activity = toUserInformation();
        waitFor(() -> "Ali".equals(form(activity).firstNameInput.getText()));

        UserInformationFragment form = fill(activity, "تهران", "ری", "1111111111");
        assertEquals(activity.getString(R.string.postal_code_is_not_valid), ShadowToast.getTextOfLatestToast());
        assertTrue(form.zipCodeInput.errorShown);
        assertEquals("", form.addressInput.getText());

        form.zipCodeInput.setText(POSTAL_CODE);
        form.zipCodeInquiryButton.performClick();
        waitFor(() -> !form.addressInput.getText().isEmpty());
        form.agreementCheckBox.setChecked(false);
        form.sendButton.performClick();
        idle();
        assertEquals(activity.getString(R.string.accept_agreements), ShadowToast.getTextOfLatestToast());
        form.agreementCheckBox.setChecked(true);
        form.marriageStatusSelector.clearCheck();
        form.sendButton.performClick();
        idle();
        assertEquals(activity.getString(R.string.check_items), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aServerErrorWhileIssuingKeepsTheUserOnTheFormNotEnrolled() throws Exception {
        server.route(CertificateAuthority.ISSUE_CERTIFICATE, (body, headers) -> {
            throw new StubServer.Refusal(503, "SmartTrustOutOfServiceException", "Smart Trust is out of service");
        });
        FaceetEIDSDK.enroll(host, licence, new EtemadInformationDto(null, null, "ali@example.com", null, MOBILE, NATIONAL_CODE), MOBILE, false);
        EIDEnrollActivity activity = toUserInformation();
        waitFor(() -> "Ali".equals(form(activity).firstNameInput.getText()));

        UserInformationFragment form = fill(activity, "تهران", "تهران", POSTAL_CODE);
        form.sendButton.performClick();
        answerBiometricPrompt();
        String outOfService = activity.getString(R.string.smart_trust_out_of_service_error);
        waitFor(() -> outOfService.equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, form.blockingView.getVisibility());
        assertNotNull(register.customer(NATIONAL_CODE));
        assertFalse(FaceetEIDSDK.isEnroll(host, CertificateType.ETEMAD));
        assertNull(FaceetEIDSDK.getUser(host));
    }

    /**
     * Starts the enrollment the SDK asked for, puts the session as the card, ticket and signature steps leave it,
     * and answers the face recognition screen's AuthenticationActivity with the match token of its configuration.
     */
    private EIDEnrollActivity toUserInformation() throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(FaceetEIDSDK.EID_REQUEST_CODE, started.requestCode);
        EIDEnrollActivity activity = Robolectric.buildActivity(EIDEnrollActivity.class, started.intent).setup().get();
        ApiRepository.getInstance().personNameResult.setValue(new ResultState(1, new PersonName(NATIONAL_CODE, SERIAL, "13690512"), null));
        Bitmap signature = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.WHITE);
        SignatureHolder.instance.bitmap = signature;
        navController(activity).navigate(R.id.faceRecognitionFragment);
        idle();

        FaceRecognitionFragment face = (FaceRecognitionFragment) currentFragment(activity);
        face.requireView().findViewById(R.id.face_recognition_button).performClick();
        Intent authentication = shadowOf(activity).getNextStartedActivityForResult().intent;
        Configuration configuration = authentication.getParcelableExtra("CONFIGURATION");
        assertEquals(NATIONAL_CODE, configuration.getSsn());
        String token = matchToken(configuration);
        shadowOf(activity).receiveResult(authentication, Activity.RESULT_OK,
                new Intent().putExtra("IS_AUTHENTICATED", true).putExtra("AUTHENTICATION_REFERENCE_TOKEN", token));
        idle();
        assertEquals(R.id.userInformationFragment, navController(activity).getCurrentDestination().getId());
        return activity;
    }

    /** What the Faceet screens behind the licence check do with the configuration: liveness, then the match. */
    private String matchToken(Configuration configuration) throws Exception {
        LivenessAnalyzer analyzer = new LivenessAnalyzer(app, Mode.MODE_2D);
        LivenessDriver.capture(analyzer);
        AuthenticationViewModel viewModel = new AuthenticationViewModel(app, Mode.MODE_2D);
        viewModel.analyze(configuration, error -> viewModel.result.setValue(DataWrapper.error(error)));
        LivenessDriver.await(() -> viewModel.result.getValue() != null && viewModel.result.getValue().getStatus() != ResourceState.LOADING);
        DataWrapper<Result> result = viewModel.result.getValue();
        assertEquals(String.valueOf(result.getError()), ResourceState.SUCCESS, result.getStatus());
        return result.getResult().getToken();
    }

    /** Picks the address type, province and city, looks the postal code up and fills the rest of the form. */
    private UserInformationFragment fill(EIDEnrollActivity activity, String province, String city, String postalCode) throws Exception {
        waitFor(() -> form(activity).provinceArrow.getVisibility() == View.VISIBLE);
        pick(activity, form(activity).addressTypeInput, activity.getString(R.string.home));
        pick(activity, form(activity).provinceInput, province);
        waitFor(() -> form(activity).cityArrow.getVisibility() == View.VISIBLE);
        pick(activity, form(activity).cityInput, city);
        UserInformationFragment form = form(activity);
        assertEquals(province, form.provinceInput.getText());
        assertEquals(city, form.cityInput.getText());

        form.zipCodeInput.setText(postalCode);
        assertTrue(form.zipCodeInquiryButton.isEnabled());
        form.zipCodeInquiryButton.performClick();
        waitFor(() -> !form.addressInput.getText().isEmpty() || form.zipCodeInput.errorShown);
        form.marriageStatusSelector.check(R.id.single);
        form.landlineNumberInput.setText(LANDLINE);
        form.agreementCheckBox.setChecked(true);
        return form;
    }

    private void pick(EIDEnrollActivity activity, InputTextView input, String item) {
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

    private static UserInformationFragment form(EIDEnrollActivity activity) {
        return (UserInformationFragment) currentFragment(activity);
    }

    private static void answerBiometricPrompt() {
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
    }

    private static NavController navController(Activity activity) {
        return Navigation.findNavController(activity, R.id.fragment_container);
    }

    private static Fragment currentFragment(EIDEnrollActivity activity) {
        NavHostFragment navHost = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return navHost.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
