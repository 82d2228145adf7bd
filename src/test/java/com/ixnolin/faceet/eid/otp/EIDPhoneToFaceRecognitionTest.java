/*
 * Runs the enrollment and authentication screens under Robolectric against a local StubServer that
 * has the card-scan and ticket endpoints mounted. Each test starts from a plain host Activity and
 * calls FaceetEIDSDK, which starts an activity for result. The test builds that activity from the
 * started Intent, scans and confirms the card, then walks the navigation graph by clicking views
 * and feeding results back through ShadowActivity.receiveResult. An arriving SMS is replayed as
 * the SMS User Consent broadcast followed by the consent screen's answer. AuthenticationActivity's
 * reply is supplied as the result Intents built by authenticated and failed. setUp resets static
 * singletons and tearDown clears stored state, so each test begins without a session.
 */
package com.ixnolin.faceet.eid.otp;

import static com.ixnolin.example.EidEnrollment.idle;
import static com.ixnolin.example.EidEnrollment.waitFor;
import static com.ixnolin.example.EidScreens.blankCard;
import static com.ixnolin.example.EidScreens.cardWithBarcode;
import static com.ixnolin.example.EidScreens.currentFragment;
import static com.ixnolin.example.EidScreens.navController;
import static com.ixnolin.example.EidScreens.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.ixnolin.example.EidScreens;
import com.ixnolin.faceet.app.activities.AuthenticationActivity;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDAuthenticateActivity;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;
import com.ixnolin.faceet.eid.app.activities.EIDEnrollActivity;
import com.ixnolin.faceet.eid.app.custom_views.DrawerView;
import com.ixnolin.faceet.eid.app.fragments.FaceRecognitionFragment;
import com.ixnolin.faceet.eid.app.fragments.PhoneNumberFragment;
import com.ixnolin.faceet.eid.app.fragments.SignatureFragment;
import com.ixnolin.faceet.eid.app.fragments.TicketFragment;
import com.ixnolin.faceet.eid.business.models.EtemadInformationDto;
import com.ixnolin.faceet.eid.sdk.FaceetEIDSDK;
import com.ixnolin.stub.CardScanEndpoint;
import com.ixnolin.stub.Citizens;
import com.ixnolin.stub.StubServer;
import com.ixnolin.stub.TicketEndpoints;
import com.orhanobut.hawk.Hawk;
import com.telvotec.enrollment.ApiRepository;
import com.telvotec.enrollment.PhoneNumberStore;
import com.telvotec.enrollment.SignatureHolder;
import com.telvotec.enrollment.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Jobs 3-5 from the phone step on: the phone number, the one-time code the ticket stand-in sends by SMS, the
 * signature and face recognition. AuthenticationActivity refuses every licence (no one here holds the issuer's
 * key), so its answer is given as that activity returns it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EIDPhoneToFaceRecognitionTest {
    // citizens.json: Reza Karimi; Maryam Hosseini's mobile is someone else's phone for him
    private static final String NATIONAL_CODE = "1276543212";
    private static final String SERIAL = "2M55554444";
    /**
     * The barcode joins the national code, the serial and a third field with semicolons. The first
     * two are what the face recognition Configuration must carry in the first test.
     */
    private static final String BARCODE = NATIONAL_CODE + ";" + SERIAL + ";13600120";
    private static final String PHONE = "09131234567";
    /**
     * The second test enrolls with this number instead of PHONE, and the code screen must then
     * refuse it with shahkar_match_exception.
     */
    private static final String OTHER_PHONE = "09191234567";

    private StubServer server;
    /**
     * TicketEndpoints records every SMS it sends, keyed by number, so tests read the one-time code
     * back with smsTo and never need to know how it is generated.
     */
    private TicketEndpoints tickets;
    /**
     * Built from server.url(), so the SDK started with this licence talks to this test's server.
     */
    private String licence;
    /**
     * Used only as the caller that FaceetEIDSDK starts activities from; its shadow records the
     * Intent that the test then turns into the real activity.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        CardScanEndpoint.mount(server);
        tickets = TicketEndpoints.mount(server, Citizens.load());
        licence = EidScreens.licence(server.url());
        // Static singletons survive between tests in one JVM. This one, the phone number value and
        // the signature bitmap are therefore cleared before any activity reads them.
        ApiRepository.instance = null;
        PhoneNumberStore.getInstance().phoneNumber.setValue(null);
        SignatureHolder.instance.bitmap = null;
        // The device is made to report release build tags and a secure keyguard before any SDK
        // activity starts, so every flow runs in that device state.
        ShadowBuild.setTags("release-keys");
        // setup() takes the host through create, start and resume, so it can start activities for
        // result.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf((KeyguardManager) host.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
    }

    @After
    public void tearDown() {
        // The server is stopped, and Hawk storage and the StorageManager singleton are dropped, so
        // no stored state carries over into the next test.
        server.stop();
        Hawk.destroy();
        StorageManager.instance = null;
    }

    @Test
    public void enrollGoesFromThePhoneThroughCodeSignatureAndFaceRecognitionToUserInformation() throws Exception {
        EIDEnrollActivity activity = enrollUpToThePhoneStep();
        // currentFragment returns the fragment the navigation host is showing. The phone field
        // comes prefilled from the PHONE passed to enroll.
        PhoneNumberFragment phone = (PhoneNumberFragment) currentFragment(activity);
        assertEquals(PHONE, phone.phoneInput.getText());
        phone.submitButton.performClick();
        // waitForDestination polls because submitting waits on the server; a single idle() could
        // check the destination too early.
        waitForDestination(activity, R.id.ticketFragment);
        List<String> sms = tickets.smsTo(PHONE);
        // Exactly one SMS shows that one click sent one ticket request.
        assertEquals(1, sms.size());

        // the SMS arrives, the user allows the app to read it: the code is typed in and sent
        receiveSms(activity, sms.get(0));
        waitForDestination(activity, R.id.signatureFragment);

        SignatureFragment signature = (SignatureFragment) currentFragment(activity);
        // Submit stays disabled until something is drawn. After the stroke, the drawn bitmap must
        // be in SignatureHolder.
        assertFalse(signature.submitButton.isEnabled());
        drawStroke(signature.requireView().findViewById(R.id.signature_drawer_view));
        assertTrue(signature.submitButton.isEnabled());
        assertNotNull(SignatureHolder.instance.bitmap);
        signature.submitButton.performClick();
        // idle() alone is enough before checking this destination, unlike the steps above that
        // wait for the server.
        idle();
        assertEquals(R.id.faceRecognitionFragment, navController(activity).getCurrentDestination().getId());

        Intent faceet = startFaceRecognition(activity);
        // The Configuration parcelable handed to AuthenticationActivity must carry the national
        // code and serial from the scanned barcode, and the licence the SDK was started with.
        Configuration configuration = faceet.getParcelableExtra("CONFIGURATION");
        assertEquals(NATIONAL_CODE, configuration.getSsn());
        assertEquals(SERIAL, configuration.getSerialNumber());
        assertEquals(licence, configuration.getLicense());

        // the user information screen is issue 9's; where its class is not built yet, a blank fragment stands in
        standInForMissingScreens(activity);
        // RESULT_OK with IS_AUTHENTICATED true moves the enroll graph on. The token must reach the
        // next destination as its ARG_AUTHENTICATION_REFERENCE_TOKEN argument.
        shadowOf(activity).receiveResult(faceet, Activity.RESULT_OK, authenticated("reference-token"));
        idle();
        NavController controller = navController(activity);
        assertEquals(R.id.userInformationFragment, controller.getCurrentDestination().getId());
        assertEquals("reference-token", controller.getCurrentBackStackEntry().getArguments().getString("ARG_AUTHENTICATION_REFERENCE_TOKEN"));
        // The enroll graph goes on past face recognition, so the activity must not finish here.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theCodeScreenRefusesSomeoneElsesPhoneAWrongCodeAndAnExpiredOne() throws Exception {
        EIDEnrollActivity activity = enrollUpToThePhoneStep();
        PhoneNumberFragment phone = (PhoneNumberFragment) currentFragment(activity);
        phone.phoneInput.setText(OTHER_PHONE);
        phone.submitButton.performClick();
        waitForDestination(activity, R.id.ticketFragment);
        // Each reset keeps waitForToast from matching a toast left over from an earlier step.
        ShadowToast.reset();
        // last() picks the newest SMS to that number, which is the one this submit caused.
        receiveSms(activity, last(tickets.smsTo(OTHER_PHONE)));
        waitForToast(activity.getString(R.string.shahkar_match_exception));
        // The refusal keeps the user on the code screen.
        assertEquals(R.id.ticketFragment, navController(activity).getCurrentDestination().getId());

        ((TicketFragment) currentFragment(activity)).changePhoneText.performClick();
        idle();
        phone = (PhoneNumberFragment) currentFragment(activity);
        phone.phoneInput.setText(PHONE);
        phone.submitButton.performClick();
        waitForDestination(activity, R.id.ticketFragment);
        TicketFragment ticket = (TicketFragment) currentFragment(activity);
        // codeIn keeps only the digits of the SMS text.
        String code = codeIn(last(tickets.smsTo(PHONE)));
        ShadowToast.reset();
        // The wrong code is the real one plus one, wrapped to six digits and zero-padded, so it
        // always differs: "012345" gives "012346" and "999999" gives "000000". No button is
        // pressed; the screen must check the code as soon as it is typed.
        ticket.ticketInput.setText(String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000));
        waitForToast(activity.getString(R.string.invalid_ticket_exception));

        // Advancing the ticket clock by the full lifetime expires the real code, so typing it now
        // brings the same invalid_ticket_exception toast.
        tickets.advanceClock(TicketEndpoints.LIFETIME_MS);
        ShadowToast.reset();
        ticket.ticketInput.setText(code);
        waitForToast(activity.getString(R.string.invalid_ticket_exception));
        assertEquals(R.id.ticketFragment, navController(activity).getCurrentDestination().getId());

        // a fresh code, asked for again, is accepted
        ticket.resendText.performClick();
        // The resend must produce a second SMS to the same number; its code is then accepted and
        // leads to the signature screen.
        waitFor(() -> tickets.smsTo(PHONE).size() == 2);
        receiveSms(activity, last(tickets.smsTo(PHONE)));
        waitForDestination(activity, R.id.signatureFragment);
    }

    @Test
    public void faceRecognitionAnswersEndTheAuthenticationAsTheirCodesSay() throws Exception {
        // The last argument is null. The shadow records the Intent that authenticate started, and
        // it is used to build EIDAuthenticateActivity.
        FaceetEIDSDK.authenticate(host, licence, NATIONAL_CODE, null);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        EIDAuthenticateActivity activity = Robolectric.buildActivity(EIDAuthenticateActivity.class, started.intent).setup().get();
        idle();
        scanAndConfirmTheCard(activity);
        waitForDestination(activity, R.id.faceRecognitionFragment);
        assertTrue(currentFragment(activity) instanceof FaceRecognitionFragment);

        // codes that end the screen with the error they stand for (its code)
        String[][] ending = {{"17", "8"}, {"16", "7"}, {"18", "9"}, {"1", "1"}, {"12", "4"}, {"0", "1"}};
        for (String[] answer : ending) {
            shadowOf(activity).receiveResult(startFaceRecognition(activity), Activity.RESULT_CANCELED, failed(answer[0]));
            idle();
            // Each of these codes finishes the activity with RESULT_CANCELED.
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertEquals("code " + answer[0], answer[1], shadowOf(activity).getResultIntent().getStringExtra(EIDBaseActivity.ERROR_CODE));
            // Resetting the result code lets the next pass prove the code is set again. It also
            // lets the second loop prove those codes set no result at all.
            activity.setResult(Activity.RESULT_FIRST_USER);
        }
        // codes that keep the user on face recognition with a message
        Object[][] shown = {{"6", R.string.http_exception_general}, {"4", R.string.camera_permission_needed},
                {"15", R.string.civil_registration_out_of_service_error}, {"13", R.string.melli_code_and_serial_not_match_error},
                {"7", R.string.face_recognition_low_resolution_error}, {"99", R.string.face_recognition_unknown_error}};
        for (Object[] answer : shown) {
            ShadowToast.reset();
            shadowOf(activity).receiveResult(startFaceRecognition(activity), Activity.RESULT_CANCELED, failed((String) answer[0]));
            idle();
            assertEquals("code " + answer[0], activity.getString((Integer) answer[1]), ShadowToast.getTextOfLatestToast());
            // The result code is still RESULT_FIRST_USER, left by the last pass of the first loop,
            // so these codes only show a toast and never set a result.
            assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        }
        // A successful activity result that says the user is not authenticated must show
        // not_authenticated rather than end the screen.
        shadowOf(activity).receiveResult(startFaceRecognition(activity), Activity.RESULT_OK,
                new Intent().putExtra(AuthenticationActivity.IS_AUTHENTICATED, false));
        idle();
        assertEquals(activity.getString(R.string.not_authenticated), ShadowToast.getTextOfLatestToast());

        // the authenticate graph ends at face recognition: an authenticated answer ends the screen
        shadowOf(activity).receiveResult(startFaceRecognition(activity), Activity.RESULT_OK, authenticated("reference-token"));
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(EIDAuthenticateActivity.IS_AUTHENTICATED, false));
        assertEquals("reference-token", shadowOf(activity).getResultIntent().getStringExtra(EIDAuthenticateActivity.AUTHENTICATION_REFERENCE_TOKEN));
    }

    private EIDEnrollActivity enrollUpToThePhoneStep() throws Exception {
        // The Etemad DTO carries only the phone and the national code. The host shadow then holds
        // the EIDEnrollActivity Intent, which is built into a running activity.
        FaceetEIDSDK.enroll(host, licence, new EtemadInformationDto(null, null, null, null, PHONE, NATIONAL_CODE), PHONE, false);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        EIDEnrollActivity activity = Robolectric.buildActivity(EIDEnrollActivity.class, started.intent).setup().get();
        idle();
        scanAndConfirmTheCard(activity);
        waitForDestination(activity, R.id.phoneNumberFragment);
        return activity;
    }

    private void scanAndConfirmTheCard(EIDBaseActivity activity) throws Exception {
        // scan is handed a blank card before the one carrying BARCODE. Clicking submit on what it
        // returns confirms the card, and the flow moves on.
        scan(activity, blankCard(), cardWithBarcode(BARCODE)).submitButton.performClick();
        idle();
    }

    /** Clicks face recognition and returns the Intent it started AuthenticationActivity with. */
    private static Intent startFaceRecognition(EIDBaseActivity activity) {
        currentFragment(activity).requireView().findViewById(R.id.face_recognition_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Checking the target class makes a click that starts some other activity fail here,
        // rather than later in a confusing way.
        assertEquals(AuthenticationActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent authenticated(String token) {
        // Only these two extras are set, the ones face recognition's caller reads for a success.
        return new Intent().putExtra(AuthenticationActivity.IS_AUTHENTICATED, true)
                .putExtra(AuthenticationActivity.AUTHENTICATION_REFERENCE_TOKEN, token);
    }

    private static Intent failed(String code) {
        // The message text is "error " plus the code. Tests check only how the code is handled,
        // never this message.
        return new Intent().putExtra(AuthenticationActivity.ERROR_CODE, code)
                .putExtra(AuthenticationActivity.ERROR_MESSAGE, "error " + code);
    }

    /**
     * What Play services does with an SMS under the SMS User Consent API: the SMS_RETRIEVED broadcast with the
     * consent screen's Intent, sent as a holder of SmsRetriever.SEND_PERMISSION, then that screen answers the app
     * with the message once the user allows it.
     */
    private static void receiveSms(EIDBaseActivity activity, String message) {
        // This action is later asserted on the activity the app starts, proving the app launched
        // the consent Intent from the broadcast.
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        // Sending with SmsRetriever.SEND_PERMISSION means only receivers that accept senders
        // holding that permission get the broadcast, as with Play services.
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent), SmsRetriever.SEND_PERMISSION);
        idle();
        // After the broadcast, the app must have started the consent screen for result. Its answer
        // carries the whole SMS text, and the app takes the code from that.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(consent.getAction(), asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
        idle();
    }

    private static String codeIn(String sms) {
        // Removes every non-digit, so "code 048213" gives "048213". Any other digits in the SMS
        // would be joined into the result too.
        return sms.replaceAll("\\D", "");
    }

    private static String last(List<String> messages) {
        // Throws IndexOutOfBoundsException on an empty list, so a missing SMS fails the test at
        // once.
        return messages.get(messages.size() - 1);
    }

    /** A finger drawing a short line across the signature pad. */
    private static void drawStroke(DrawerView pad) throws InterruptedException {
        // Waits for layout so the touch points fall inside the pad. The events share one down time
        // and step forward 10 ms each, making one continuous stroke from DOWN to UP.
        waitFor(() -> pad.getWidth() > 0);
        long down = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 120, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, 120, 30, 0));
    }

    /** Lets the graph reach destinations whose fragment class is not in this build (issue 9's screens). */
    private static void standInForMissingScreens(EIDBaseActivity activity) {
        // The graph's destinations are created by the NavHostFragment's child fragment manager, so
        // the factory is set there and not on the activity's manager.
        NavHostFragment navHost = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        navHost.getChildFragmentManager().setFragmentFactory(new FragmentFactory() {
            @Override
            public Fragment instantiate(ClassLoader classLoader, String className) {
                try {
                    return super.instantiate(classLoader, className);
                } catch (Fragment.InstantiationException e) {
                    // Only a failure caused by a class that cannot be found is replaced with a
                    // blank Fragment; any other instantiation failure is still thrown.
                    if (!(e.getCause() instanceof ClassNotFoundException)) throw e;
                    return new Fragment();
                }
            }
        });
    }

    private static void waitForDestination(Activity activity, int destination) throws InterruptedException {
        // Polls until the current destination's id matches, covering navigation that follows a
        // server reply.
        waitFor(() -> navController(activity).getCurrentDestination().getId() == destination);
    }

    private static void waitForToast(String text) throws InterruptedException {
        // Compares with the latest toast only, so callers reset ShadowToast first to avoid
        // matching an older one.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
