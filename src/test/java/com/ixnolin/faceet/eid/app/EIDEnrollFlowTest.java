/*
 * Runs the eID screens through FaceetEIDSDK against a StubServer carrying the card-scan endpoint.
 * Setup builds a licence for that server, sets release-keys build tags and a secure keyguard so
 * the SDK's device checks pass, and creates a host activity. Each test calls an SDK entry point,
 * then builds the activity the host was asked to start from its intent. Card images go in through
 * the EidScreens helpers, and Hawk and the static repository instances are cleared between tests.
 */
package com.ixnolin.faceet.eid.app;

import static com.ixnolin.example.EidEnrollment.idle;
import static com.ixnolin.example.EidEnrollment.waitFor;
import static com.ixnolin.example.EidScreens.blankCard;
import static com.ixnolin.example.EidScreens.cardWithBarcode;
import static com.ixnolin.example.EidScreens.currentFragment;
import static com.ixnolin.example.EidScreens.navController;
import static com.ixnolin.example.EidScreens.pickFromGallery;
import static com.ixnolin.example.EidScreens.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.navigation.NavController;

import com.ixnolin.example.EidScreens;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDAuthenticateActivity;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;
import com.ixnolin.faceet.eid.app.activities.EIDEnrollActivity;
import com.ixnolin.faceet.eid.app.activities.ScannerActivity;
import com.ixnolin.faceet.eid.app.custom_views.ImageSelectorBottomSheet;
import com.ixnolin.faceet.eid.app.fragments.MelliCardInformationFragment;
import com.ixnolin.faceet.eid.app.fragments.ScannerResultFragment;
import com.ixnolin.faceet.eid.business.exceptions.BiometricException;
import com.ixnolin.faceet.eid.business.exceptions.DeviceRootedException;
import com.ixnolin.faceet.eid.business.exceptions.MelliCodeIsNotValidException;
import com.ixnolin.faceet.eid.business.exceptions.ValidationException;
import com.ixnolin.faceet.eid.business.models.CertificateType;
import com.ixnolin.faceet.eid.business.models.EtemadInformationDto;
import com.ixnolin.faceet.eid.business.models.NamadInformationDto;
import com.ixnolin.faceet.eid.sdk.FaceetEIDSDK;
import com.ixnolin.stub.CardScanEndpoint;
import com.ixnolin.stub.StubServer;
import com.orhanobut.hawk.Hawk;
import com.telvotec.enrollment.ApiRepository;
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

/**
 * Jobs 3-5 up to the phone step: FaceetEIDSDK starts the eID screens, the card images go through the image
 * selector to the card-scan stand-in, its answer fills the card information screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EIDEnrollFlowTest {
    /**
     * A national code the card information screen accepts; changing its last digit to 8 makes it
     * invalid.
     */
    private static final String NATIONAL_CODE = "0499370899";
    private static final String SERIAL = "1G23456789";
    /**
     * Phone number, given both in the certificate information and as its own argument.
     */
    private static final String PHONE = "09121234567";

    private StubServer server;
    private String licence;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        CardScanEndpoint.mount(server);
        // The licence is built for this server's URL, so the eID requests reach it.
        licence = EidScreens.licence(server.url());
        // The static repository is cleared so no instance from an earlier test, built for another
        // server, is reused.
        ApiRepository.instance = null;
        // Release-keys tags and, below, a secure keyguard are what the enroll checks need to pass;
        // the last test reverses both.
        ShadowBuild.setTags("release-keys");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf((KeyguardManager) host.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
    }

    @After
    public void tearDown() {
        server.stop();
        // Hawk storage and the static StorageManager are reset so the next test starts from empty
        // storage.
        Hawk.destroy();
        StorageManager.instance = null;
    }

    @Test
    public void enrollScansTheCardAndMovesOnToThePhoneStep() throws Exception {
        // Etemad enrollment; the final boolean is false here and true in the next test.
        FaceetEIDSDK.enroll(host, licence, new EtemadInformationDto(null, null, null, null, PHONE, NATIONAL_CODE), PHONE, false);
        EIDEnrollActivity activity = startedActivity(EIDEnrollActivity.class, FaceetEIDSDK.EID_REQUEST_CODE);
        // The activity keeps the certificate type and licence taken from the intent.
        assertEquals(CertificateType.ETEMAD, activity.certificateType);
        assertEquals(licence, activity.license);

        // A blank front and a rear whose barcode reads code;serial;date; the date 13700512 splits
        // into year 1370, month 05 and day 12.
        MelliCardInformationFragment information = scan(activity, blankCard(), cardWithBarcode(NATIONAL_CODE + ";" + SERIAL + ";13700512"));
        assertEquals(NATIONAL_CODE, information.melliCodeInput.getText());
        assertEquals(SERIAL, information.serialInput.getText());
        assertEquals("1370", information.yearInput.getText());
        assertEquals("05", information.monthInput.getText());
        assertEquals("12", information.dayInput.getText());

        // The same national code written in Persian digits; it still passes, since the submit
        // moves on to the phone step.
        information.melliCodeInput.setText("۰۴۹۹۳۷۰۸۹۹");
        information.submitButton.performClick();
        idle();
        assertEquals(R.id.phoneNumberFragment, navController(activity).getCurrentDestination().getId());
    }

    @Test
    public void cardInformationKeepsTheUserOnAWrongCodeOrAnImpossibleDate() throws Exception {
        FaceetEIDSDK.enroll(host, licence, new EtemadInformationDto(null, null, null, null, PHONE, NATIONAL_CODE), PHONE, true);
        EIDEnrollActivity activity = startedActivity(EIDEnrollActivity.class, FaceetEIDSDK.EID_REQUEST_CODE);
        // Esfand 1371 has 29 days: 1371 is not a leap year of the 33-year cycle
        MelliCardInformationFragment information = scan(activity, blankCard(), cardWithBarcode("0499370898;" + SERIAL + ";13711230"));

        information.submitButton.performClick();
        idle();
        // The code is checked first, so only the code's toast appears while both values are wrong.
        assertEquals(activity.getString(R.string.melli_code_is_wrong), ShadowToast.getTextOfLatestToast());

        information.melliCodeInput.setText(NATIONAL_CODE);
        information.submitButton.performClick();
        idle();
        // With the code fixed, the impossible date is refused, and the user stays on the card
        // information screen.
        assertEquals(activity.getString(R.string.birthdate_is_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.melliCardInformationFragment, navController(activity).getCurrentDestination().getId());
    }

    @Test
    public void aCardTheServerCannotReadKeepsTheUserOnTheScanner() throws Exception {
        // Namad enrollment through the overload without the final boolean.
        FaceetEIDSDK.enroll(host, licence, new NamadInformationDto("علی", "رضایی", null, null, "12345", null, PHONE, NATIONAL_CODE), PHONE);
        EIDEnrollActivity activity = startedActivity(EIDEnrollActivity.class, FaceetEIDSDK.EID_REQUEST_CODE);
        assertEquals(CertificateType.NAMAD, activity.certificateType);
        ScannerResultFragment scanner = (ScannerResultFragment) currentFragment(activity);

        // Both sides blank: the server finds no card, and the scanner shows the detection toast.
        pickFromGallery(activity, scanner.frontCard, "frontBottomSheet", blankCard());
        pickFromGallery(activity, scanner.rearCard, "rearBottomSheet", blankCard());
        scanner.submitButton.performClick();
        String notDetected = activity.getString(R.string.id_card_detection_exception);
        // The scan answer arrives off the main thread, so the test waits for the toast rather than
        // idling once.
        waitFor(() -> notDetected.equals(ShadowToast.getTextOfLatestToast()));

        // Only the front is replaced with a barcode card; against the still blank rear the server
        // reports that front and rear do not match.
        pickFromGallery(activity, scanner.frontCard, "frontBottomSheet", cardWithBarcode(NATIONAL_CODE + ";" + SERIAL + ";13700512"));
        scanner.submitButton.performClick();
        String swapped = activity.getString(R.string.id_card_rear_and_front_images_not_match_exception);
        waitFor(() -> swapped.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.id.scannerResultFragment, navController(activity).getCurrentDestination().getId());
        // After each refusal the screen stays on the scanner and the submit button can be clicked
        // again.
        assertTrue(scanner.submitButton.isClickable());

        // Backing out of the first screen finishes the activity as cancelled.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The default passed is true, so reading false shows the extra was really set to false.
        assertEquals(false, shadowOf(activity).getResultIntent().getBooleanExtra(EIDEnrollActivity.IS_ENROLLED, true));
    }

    @Test
    public void authenticateStartsItsGraphAndTheEnrollChecksThrow() throws Exception {
        FaceetEIDSDK.authenticate(host, licence, NATIONAL_CODE, PHONE);
        EIDAuthenticateActivity activity = startedActivity(EIDAuthenticateActivity.class, FaceetEIDSDK.AUTHENTICATION_REQUEST_CODE);
        NavController controller = navController(activity);
        // Authentication uses its own navigation graph, starting at the scanner screen.
        assertEquals(R.id.eid_authenticate_navigation_graph, controller.getGraph().getId());
        assertEquals(R.id.scannerResultFragment, controller.getCurrentDestination().getId());
        // Finishing with success returns RESULT_OK with IS_AUTHENTICATED set and the reference
        // token passed through.
        activity.finishAuthentication(true, "reference-token");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(EIDAuthenticateActivity.IS_AUTHENTICATED, false));
        assertEquals("reference-token", shadowOf(activity).getResultIntent().getStringExtra(EIDAuthenticateActivity.AUTHENTICATION_REFERENCE_TOKEN));

        // Each failing enroll call changes one thing: an invalid national code, then a phone of
        // "123" in the certificate information, then an insecure keyguard, then test-keys tags.
        assertThrows(MelliCodeIsNotValidException.class, () -> FaceetEIDSDK.enroll(host, licence,
                new EtemadInformationDto(null, null, null, null, PHONE, "0499370898"), PHONE, false));
        assertThrows(ValidationException.class, () -> FaceetEIDSDK.enroll(host, licence,
                new EtemadInformationDto(null, null, null, null, "123", NATIONAL_CODE), PHONE, false));
        shadowOf((KeyguardManager) host.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(false);
        assertThrows(BiometricException.class, () -> FaceetEIDSDK.enroll(host, licence,
                new EtemadInformationDto(null, null, null, null, PHONE, NATIONAL_CODE), PHONE, false));
        ShadowBuild.setTags("test-keys");
        assertThrows(DeviceRootedException.class, () -> FaceetEIDSDK.enroll(host, licence,
                new EtemadInformationDto(null, null, null, null, PHONE, NATIONAL_CODE), PHONE, false));
        // The authenticate intent was already taken by startedActivity, so null here shows none of
        // the failing enroll calls started anything.
        assertEquals(null, shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void theCardCameraReportsWhyItCannotScan() throws Exception {
        // Authentication still starts with a null national code and phone.
        FaceetEIDSDK.authenticate(host, licence, null, null);
        EIDAuthenticateActivity activity = startedActivity(EIDAuthenticateActivity.class, FaceetEIDSDK.AUTHENTICATION_REQUEST_CODE);
        ScannerResultFragment scanner = (ScannerResultFragment) currentFragment(activity);
        // Clicking the rear card opens the image selector sheet tagged "rearBottomSheet".
        scanner.rearCard.performClick();
        idle();
        ImageSelectorBottomSheet sheet = (ImageSelectorBottomSheet) scanner.getParentFragmentManager().findFragmentByTag("rearBottomSheet");
        sheet.requireView().findViewById(R.id.camera_button).performClick();
        idle();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The camera button starts ScannerActivity with "REAR" as its ARG_TYPE extra.
        assertEquals("REAR", scan.getStringExtra("ARG_TYPE"));

        // With the camera permission granted, the scanner goes on to open the camera instead of
        // stopping at the permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScannerActivity camera = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        waitFor(camera::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        // The scanner cannot use the camera here, so it finishes cancelled with error code "0".
        assertEquals("0", shadowOf(camera).getResultIntent().getStringExtra(EIDBaseActivity.ERROR_CODE));
        // Waits for the scanner's process camera provider to shut down before the test ends.
        ProcessCameraProvider.getInstance(camera).get().shutdownAsync().get();
    }

    /**
     * Takes the next activity the host started for a result, checks its request code and class,
     * builds it through setup, and idles so its first screen is shown.
     */
    private <T extends EIDBaseActivity> T startedActivity(Class<T> type, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, started.intent).setup().get();
        idle();
        return activity;
    }
}
