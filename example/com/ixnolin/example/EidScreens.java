/*
 * The eID screens' host part shared by the example (eidEnrollStart, eidAuthenticate, eidEnrollment) and the eID
 * flow tests: a readable licence pointing at the stub server (no one here holds the issuer's key, so the Faceet
 * licence check refuses it), the card's two sides picked from the gallery and read by the card-scan stand-in,
 * and the current screen of an eID activity.
 */
package com.ixnolin.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixnolin.faceet.eid.R;
import com.ixnolin.faceet.eid.app.activities.EIDBaseActivity;
import com.ixnolin.faceet.eid.app.custom_views.ImageSelectorBottomSheet;
import com.ixnolin.faceet.eid.app.fragments.MelliCardInformationFragment;
import com.ixnolin.faceet.eid.app.fragments.ScannerResultFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class EidScreens {

    private EidScreens() {
    }

    /** A licence as the eID screens read it, pointing at the stub server; its signature is not the issuer's. */
    public static String licence(String url) {
        JsonObject payload = new JsonObject();
        payload.addProperty("apiKey", "example-key");
        payload.addProperty("apiUrl", url);
        payload.addProperty("domain", "127.0.0.1");
        payload.addProperty("pin", "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        return Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    /** Picks both card sides on the scanner screen, sends them and returns the card information screen. */
    public static MelliCardInformationFragment scan(EIDBaseActivity activity, Bitmap front, Bitmap rear) throws Exception {
        ScannerResultFragment scanner = (ScannerResultFragment) currentFragment(activity);
        pickFromGallery(activity, scanner.frontCard, "frontBottomSheet", front);
        pickFromGallery(activity, scanner.rearCard, "rearBottomSheet", rear);
        assertTrue(scanner.submitButton.isEnabled());
        scanner.submitButton.performClick();
        EidEnrollment.waitFor(() -> navController(activity).getCurrentDestination().getId() == R.id.melliCardInformationFragment);
        return (MelliCardInformationFragment) currentFragment(activity);
    }

    /** Opens the image selector of a card side and answers its gallery request with the image. */
    public static void pickFromGallery(EIDBaseActivity activity, View card, String tag, Bitmap image) {
        card.performClick();
        EidEnrollment.idle();
        ImageSelectorBottomSheet sheet = (ImageSelectorBottomSheet) currentFragment(activity).getParentFragmentManager().findFragmentByTag(tag);
        sheet.requireView().findViewById(R.id.gallery_button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://gallery/" + tag + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        EidEnrollment.idle();
    }

    public static Bitmap blankCard() {
        Bitmap bitmap = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    /** The rear of a card: its barcode (text "nationalCode;serial;birthDate") drawn with ZXing's writer. */
    public static Bitmap cardWithBarcode(String text) throws Exception {
        Bitmap bitmap = blankCard();
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                if (matrix.get(x, y)) bitmap.setPixel(170 + x, 50 + y, Color.BLACK);
        return bitmap;
    }

    public static NavController navController(Activity activity) {
        return Navigation.findNavController(activity, R.id.fragment_container);
    }

    public static Fragment currentFragment(FragmentActivity activity) {
        NavHostFragment navHost = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return navHost.getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
