/*
 * Drives CheckVpnStatusModule's checkVpnStatus through ReactHost against a ConnectivityManager
 * whose networks the test controls. It reads the resolved promise value twice: first with only a
 * Wi-Fi network that has no VPN transport, then with that network plus a VPN network.
 */
package com.lorvelix.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.ixnolin.example.ReactHost;
import com.lorvelix.utils.checkVpnStatus.CheckVpnStatusModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CheckVpnStatusModuleTest {

    @Test
    public void vpnNetworkResolvesTrueAndPlainOneFalse() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CheckVpnStatusModule module = new ReactHost(activity).module(new UtilsPackage(), "CheckVpnStatusModule");
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Clearing the shadow's networks makes the two added below the only ones the module can
        // see.
        shadowOf(cm).clearAllNetworks();

        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        addNetwork(cm, 100, ConnectivityManager.TYPE_WIFI, wifi);
        assertEquals(false, ReactHost.call(module::checkVpnStatus).value);

        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(vpn).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        // The Wi-Fi network stays registered, so true here shows that one VPN network among
        // several is enough.
        addNetwork(cm, 101, ConnectivityManager.TYPE_VPN, vpn);
        assertEquals(true, ReactHost.call(module::checkVpnStatus).value);
    }

    /**
     * Registers netId in both places ConnectivityManager answers from, keyed by the same Network
     * instance: a connected NetworkInfo carrying the legacy type constant, and the capabilities
     * object.
     */
    private static void addNetwork(ConnectivityManager cm, int netId, int type, NetworkCapabilities caps) {
        Network network = ShadowNetwork.newInstance(netId);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }
}
