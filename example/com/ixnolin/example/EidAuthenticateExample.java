/*
 * The eID authentication of the example host (ExampleHost.eidAuthenticate): FaceetEIDSDK.authenticate starts the
 * eID screen; the card's two sides are picked from the gallery and read by the card-scan stand-in, the card
 * information is confirmed and face recognition starts AuthenticationActivity with the card's national code and
 * serial. That activity is run as Android would run it: its licence check refuses the licence (no one here holds
 * the issuer's key) and the eID screen gets its error. Behind the licence check, the answer AuthenticationActivity
 * gives for an authenticated face is handed to the eID screen, which ends with it. Prints what comes back.
 */
package com.ixnolin.example;

import static com.ixnolin.example.EidEnrollment.idle;
import static com.ixnolin.example.EidScreens.blankCard;
import static com.ixnolin.example.EidScreens.cardWithBarcode;
import static com.ixnolin.example.EidScreens.currentFragment;
import static com.ixnolin.example.EidScreens.navController;
import static com.ixnolin.example.EidScreens.scan;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixnolin.faceet.app.activities.AuthenticationActivity;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDAuthenticateActivity;
import com.ixnolin.faceet.eid.app.fragments.MelliCardInformationFragment;
import com.ixnolin.faceet.eid.sdk.FaceetEIDSDK;
import com.ixnolin.stub.CardScanEndpoint;
import com.ixnolin.stub.StubServer;
import com.telvotec.enrollment.ApiRepository;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

final class EidAuthenticateExample {

    // a citizen of stubs/com/ixnolin/stub/citizens.json: national code, card serial, birth date
    private static final String NATIONAL_CODE = "1276543212";
    private static final String SERIAL = "2M55554444";

    private EidAuthenticateExample() {
    }

    static void run() throws Exception {
        StubServer server = new StubServer();
        CardScanEndpoint.mount(server);
        try {
            String licence = EidScreens.licence(server.url());
            ShadowBuild.setTags("release-keys");
            ApiRepository.instance = null;
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();

            FaceetEIDSDK.authenticate(host, licence, NATIONAL_CODE, null);
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            EIDAuthenticateActivity eid = Robolectric.buildActivity(EIDAuthenticateActivity.class, started.intent).setup().get();
            idle();
            MelliCardInformationFragment information = scan(eid, blankCard(), cardWithBarcode(NATIONAL_CODE + ";" + SERIAL + ";13600120"));
            System.out.println("eid authenticate: card read by the backend: " + information.melliCodeInput.getText()
                    + ", serial " + information.serialInput.getText());
            information.submitButton.performClick();
            idle();
            System.out.println("eid authenticate: screen " + eid.getResources().getResourceEntryName(
                    navController(eid).getCurrentDestination().getId()));

            Intent faceet = startFaceRecognition(eid);
            Configuration configuration = faceet.getParcelableExtra("CONFIGURATION");
            System.out.println("eid authenticate: face recognition started " + faceet.getComponent().getShortClassName()
                    + " for " + configuration.getSsn() + " / " + configuration.getSerialNumber());
            ShadowActivity face = shadowOf(Robolectric.buildActivity(AuthenticationActivity.class, faceet).setup().get());
            System.out.println("eid authenticate: AuthenticationActivity answered " + (face.getResultCode() == Activity.RESULT_OK
                    ? "OK" : "CANCELED, ERROR_CODE=" + face.getResultIntent().getStringExtra(AuthenticationActivity.ERROR_CODE)));
            shadowOf(eid).receiveResult(faceet, face.getResultCode(), face.getResultIntent());
            idle();
            System.out.println("eid authenticate: the eID screen shows '" + ShadowToast.getTextOfLatestToast()
                    + "', finishing " + eid.isFinishing());

            // behind the licence check: AuthenticationActivity's answer for an authenticated face
            faceet = startFaceRecognition(eid);
            shadowOf(eid).receiveResult(faceet, Activity.RESULT_OK, new Intent()
                    .putExtra(AuthenticationActivity.IS_AUTHENTICATED, true)
                    .putExtra(AuthenticationActivity.AUTHENTICATION_REFERENCE_TOKEN, "example-reference-token"));
            idle();
            Intent result = shadowOf(eid).getResultIntent();
            System.out.println("eid authenticate: result " + (shadowOf(eid).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED")
                    + ", IS_AUTHENTICATED=" + result.getBooleanExtra(EIDAuthenticateActivity.IS_AUTHENTICATED, false)
                    + ", AUTHENTICATION_REFERENCE_TOKEN=" + result.getStringExtra(EIDAuthenticateActivity.AUTHENTICATION_REFERENCE_TOKEN));
        } finally {
            server.stop();
        }
    }

    private static Intent startFaceRecognition(EIDAuthenticateActivity eid) {
        currentFragment(eid).requireView().findViewById(R.id.face_recognition_button).performClick();
        return shadowOf(eid).getNextStartedActivityForResult().intent;
    }
}
