/*
 * The example: a host app, run under Robolectric, that calls the SDK's public entry points with what stubs/
 * provides (the backend on loopback, the key store, the TensorFlow Lite stand-in) and prints what comes back.
 * Run: mvn -B test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ixnolin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.ixnolin.faceet.app.FaceetSDK;
import com.ixnolin.faceet.app.activities.AuthenticationActivity;
import com.ixnolin.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    /**
     * Jobs 1 and 2: FaceetSDK.start by picture and by national code and card serial. The licence is readable and
     * points at the stub server, but no one here holds the issuer's key: the licence check refuses it and
     * AuthenticationActivity answers RESULT_CANCELED with the error code.
     */
    @Test
    public void faceetAuthentication() throws Exception {
        StubServer server = new StubServer();
        try {
            String payload = "{\"apiKey\":\"example\",\"apiUrl\":\"" + server.url() + "\",\"domain\":\"127.0.0.1\",\"pin\":\"sha256/none\"}";
            String licence = Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + ".bm90LXNpZ25lZA==";
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Bitmap customerImage = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888);
            customerImage.eraseColor(Color.LTGRAY);

            for (String form : new String[]{"by picture", "by national code and card serial"}) {
                if (form.equals("by picture"))
                    FaceetSDK.start(host, "0012345679", customerImage, licence, "commission-token", null);
                else
                    FaceetSDK.start(host, "0012345679", "0J12345678", licence, "commission-token", null);
                // run the activity the host was asked to start, as Android would, and print its result
                ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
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
}
