/*
 * The eID authentication of the example host (ExampleHost.eidAuthenticate): FaceetEIDSDK.authenticate starts the
 * eID screen; the card's two sides are picked from the gallery and read by the card-scan stand-in, the card
 * information is confirmed and face recognition starts AuthenticationActivity with the card's national code and
 * serial. That activity is run as Android would run it: its licence check refuses the licence (no one here holds
 * the issuer's key) and the eID screen gets its error. Behind the licence check, the answer AuthenticationActivity
 * gives for an authenticated face is handed to the eID screen, which ends with it. Prints what comes back.
 */
package com.ixnolin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.JsonObject;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;
import com.ixnolin.faceet.app.activities.AuthenticationActivity;
import com.ixnolin.faceet.core.business.models.Configuration;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDAuthenticateActivity;
import com.ixnolin.faceet.eid.app.custom_views.ImageSelectorBottomSheet;
import com.ixnolin.faceet.eid.app.fragments.MelliCardInformationFragment;
import com.ixnolin.faceet.eid.app.fragments.ScannerResultFragment;
import com.ixnolin.faceet.eid.sdk.FaceetEIDSDK;
import com.ixnolin.stub.CardScanEndpoint;
import com.ixnolin.stub.StubServer;
import com.telvotec.enrollment.ApiRepository;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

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
            JsonObject payload = new JsonObject();
            payload.addProperty("apiKey", "example-key");
            payload.addProperty("apiUrl", server.url());
            payload.addProperty("domain", "127.0.0.1");
            payload.addProperty("pin", "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
            String licence = Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".c2ln";
            ShadowBuild.setTags("release-keys");
            ApiRepository.instance = null;
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();

            FaceetEIDSDK.authenticate(host, licence, NATIONAL_CODE, null);
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            EIDAuthenticateActivity eid = Robolectric.buildActivity(EIDAuthenticateActivity.class, started.intent).setup().get();
            idle();
            ScannerResultFragment scanner = (ScannerResultFragment) screen(eid);
            pick(eid, scanner.frontCard, "frontBottomSheet", card(null));
            pick(eid, scanner.rearCard, "rearBottomSheet", card(NATIONAL_CODE + ";" + SERIAL + ";13600120"));
            scanner.submitButton.performClick();
            waitUntil(() -> screen(eid) instanceof MelliCardInformationFragment);
            MelliCardInformationFragment information = (MelliCardInformationFragment) screen(eid);
            System.out.println("eid authenticate: card read by the backend: " + information.melliCodeInput.getText()
                    + ", serial " + information.serialInput.getText());
            information.submitButton.performClick();
            idle();
            System.out.println("eid authenticate: screen " + eid.getResources().getResourceEntryName(
                    Navigation.findNavController(eid, R.id.fragment_container).getCurrentDestination().getId()));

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
        screen(eid).requireView().findViewById(R.id.face_recognition_button).performClick();
        return shadowOf(eid).getNextStartedActivityForResult().intent;
    }

    /** Opens the image selector of a card side and answers its gallery request with the image. */
    private static void pick(EIDAuthenticateActivity eid, android.view.View side, String tag, Bitmap image) {
        side.performClick();
        idle();
        ImageSelectorBottomSheet sheet = (ImageSelectorBottomSheet) screen(eid).getParentFragmentManager().findFragmentByTag(tag);
        sheet.requireView().findViewById(R.id.gallery_button).performClick();
        Intent request = shadowOf(eid).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://gallery/" + tag);
        shadowOf(eid.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(eid).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** A card side: white, with the card's barcode on the rear (text "nationalCode;serial;birthDate"). */
    private static Bitmap card(String barcode) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (barcode != null) {
            BitMatrix matrix = new QRCodeWriter().encode(barcode, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < matrix.getHeight(); y++)
                for (int x = 0; x < matrix.getWidth(); x++)
                    if (matrix.get(x, y)) bitmap.setPixel(170 + x, 50 + y, Color.BLACK);
        }
        return bitmap;
    }

    private static Fragment screen(EIDAuthenticateActivity eid) {
        NavHostFragment navHost = (NavHostFragment) eid.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return navHost.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
