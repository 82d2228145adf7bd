/*
 * The example: a host app, run under Robolectric, that calls the SDK's public entry points with what stubs/
 * provides (the backend on loopback, the key store, the TensorFlow Lite stand-in) and prints what comes back.
 * Run: mvn -B test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ixnolin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.util.Base64;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.gson.JsonObject;
import com.ixnolin.faceet.eid.app.activities.EIDAuthenticateActivity;
import com.ixnolin.faceet.eid.app.activities.EIDEnrollActivity;
import com.ixnolin.faceet.eid.business.models.EtemadInformationDto;
import com.ixnolin.faceet.eid.sdk.FaceetEIDSDK;
import com.ixnolin.stub.CardScanEndpoint;
import com.ixnolin.stub.StubServer;
import com.orhanobut.hawk.Hawk;
import com.telvotec.enrollment.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Jobs 3-5 start: FaceetEIDSDK.enroll and authenticate, called from a host activity with a secure lock screen,
     * start the eID screens on their graphs, pointed by the licence at the stub backend (card scan).
     */
    @Test
    public void eidEnrollStart() throws Exception {
        StubServer server = new StubServer();
        CardScanEndpoint.mount(server);
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("apiKey", "example-key");
            payload.addProperty("apiUrl", server.url());
            payload.addProperty("domain", "127.0.0.1");
            payload.addProperty("pin", "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
            String licence = Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + ".c2ln";
            ShadowBuild.setTags("release-keys");
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            shadowOf(host.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);

            FaceetEIDSDK.enroll(host, licence, new EtemadInformationDto(null, null, null, null, "09121234567", "0499370899"),
                    "09121234567", false);
            Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
            EIDEnrollActivity enroll = Robolectric.buildActivity(EIDEnrollActivity.class, intent).setup().get();
            System.out.println("eid enroll: " + intent.getComponent().getShortClassName() + " for " + enroll.certificateType
                    + " (" + enroll.serviceType + "), first screen " + screen(enroll));

            FaceetEIDSDK.authenticate(host, licence, "0499370899", null);
            intent = shadowOf(host).getNextStartedActivityForResult().intent;
            EIDAuthenticateActivity authenticate = Robolectric.buildActivity(EIDAuthenticateActivity.class, intent).setup().get();
            System.out.println("eid authenticate: " + intent.getComponent().getShortClassName() + " ("
                    + authenticate.serviceType + "), first screen " + screen(authenticate));
        } finally {
            server.stop();
            Hawk.destroy();
            StorageManager.instance = null;
        }
    }

    private static String screen(Activity activity) {
        NavController controller = Navigation.findNavController(activity, com.ixnolin.faceet.eid.R.id.fragment_container);
        return activity.getResources().getResourceEntryName(controller.getCurrentDestination().getId());
    }

    /** eID jobs 6-8: the enrolled state, isEnroll, getUser, getCertificate, sign, signPdf, logout. */
    @org.junit.Test
    public void eidSigning() throws Exception {
        EidSigningExample.run();
    }
}
